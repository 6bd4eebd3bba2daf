/*
 * Holds one internal note of a request and imports notes from a JSON array response into NotesSQL.
 * saveNote clears stored notes only when the array is empty. Otherwise it builds each element into
 * a Notes object and adds it on top of what the table already holds.
 */
package com.vallero.support;

import com.vallero.sqlite.NotesSQL;

import org.json.JSONArray;
import org.json.JSONObject;

//This class holds the internal notes of a request
public class Notes
{
	private int id;
	public String NoteId;
	public String DatePosted;
	public String Username;
	public String Note;
	
 public Notes(){

 }

 public Notes(String NoteId, String DatePosted, String Username, String Note){
   super();
   this.NoteId = NoteId;
   this.DatePosted = DatePosted;
   this.Username = Username;
   this.Note = Note;
 }
 

 
 public int getId(){
   return id;
 }

 public void setId(int id){
   this.id = id;
 }
 
 
 public String getNoteId(){
   return NoteId;
 }


 public void setNoteId(String noteId){
   NoteId = noteId;
 }


 public String getDatePosted(){
   return DatePosted;
 }


 public void setDatePosted(String datePosted){
   DatePosted = datePosted;
 }


 public String getUsername(){
   return Username;
 }


 public void setUsername(String username){
   Username = username;
 }


 public String getNote(){
   return Note;
 }


 public void setNote(String note){
   Note = note;
 }

 @Override
 public String toString()
 {
   return "Submit Received [id=" + id + ", Note Id= " + NoteId + ", Date Posted= " + DatePosted + ", Username= " + Username + ", Note= " + Note +
   "]";
 }
	
 public void saveNote(String data, NotesSQL db)
 {
   try
   {
     JSONArray object = new JSONArray(data);
     
     // A non-empty array deletes nothing, so notes already stored stay alongside the new ones.
     if (object.length() == 0)
    	 db.deleteNotes();

     for (int i = 0; i < object.length(); i++)
     {
        JSONObject j = object.getJSONObject(i);                  
        // DatePosted keeps the characters between the first six and the last two. A value shorter
        // than 8 characters, or any absent key, throws, and the catch stops the loop with earlier
        // notes already added.
        db.addNote(new Notes(j.getString("Id"),                 		 
        		j.getString("DatePosted").substring(6,j.getString("DatePosted").length()-2),
        		j.getString("UserName"),
        		j.getString("Note")));    
     }
   }
   catch (Exception E)
   {
      E.printStackTrace();
   }
 }
}
