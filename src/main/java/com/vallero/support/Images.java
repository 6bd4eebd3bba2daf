package com.vallero.support;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.vallero.sqlite.ImageIdSQL;
import com.vallero.sqlite.ImageSQL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links an image id to a file name and handles image files under Settings.IMAGE_PATH. Most methods
 * log and swallow exceptions, so a failure shows up only as a missing row or file.
 */
public class Images
{
    private int id;
    public String imageId;
    public String guid;
    public String name;

 
    public Images(){

    }

    public Images(String imageId, String guid, String name){
        super();
        this.imageId = imageId;
        this.guid = guid;
        this.name = name;
    }

    public String getGuid(){
        return guid;
    }

    public void setGuid(String guid){
        this.guid = guid;
    }

    public String getImageId(){
        return imageId;
    }

    public void setImageId(String imageId){
        this.imageId = imageId;
    }

    public int getId(){
      return id;
    }

    public void setId(int id){
      this.id = id;
    } 
    
    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }


    // Stores the id of the first image in the response under the given picture name
    public static void saveImageIdName(String data, String pictureName, ImageSQL db)
    {
      // Only element 0 is read. An empty array throws JSONException and nothing is stored.
      Images image = new Images(); 
      try
      {
        JSONArray object = new JSONArray(data);
        image.setImageId(object.getJSONObject(0).getString("Id"));
        image.setName(pictureName);
        db.addImage(image);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }

    // Stores the id and file name of a single image response
    public static void saveImageIdName(String data, ImageSQL db)
    {
		Images image = new Images(); 
		try
		{
			JSONObject j = new JSONObject(data);
			image.setImageId(j.getString("Id"));
			
			// The name is kept as is when it ends in .JPG or .JPEG, in any case. Otherwise
			// Extension is appended, so "a.jpeg" stays "a.jpeg" and "a" becomes "a" plus
			// Extension.
			if (j.getString("Name").toUpperCase().endsWith(".JPG") || j.getString("Name").toUpperCase().endsWith(".JPEG"))
				image.setName(j.getString("Name"));
			else
				image.setName(j.getString("Name") + j.getString("Extension"));
			
			db.addImage(image);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }

    public static void saveImageIds(String data, String guid, ImageIdSQL db)
    {
      // One ImageId instance is refilled and passed to addImageId for every element. A failure
      // midway keeps the ids stored before it.
      ImageId ii = new ImageId();
      try
      {
        JSONArray object = new JSONArray(data);

        for (int i = 0; i < object.length(); i++)
        {
          JSONObject j = object.getJSONObject(i);
          ii.imageId = j.getString("Id");
          ii.guid = guid;
          db.addImageId(ii);
        }
      }
      catch (Exception E)
      {
        E.printStackTrace();
      }
    }

    /**
     * Returns true without deleting anything when listFiles gives null. A path that does not exist
     * returns false. Results of child deletions are ignored, and path.delete() fails if any child
     * remains.
     */
    public static boolean deleteImageDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      if( files == null ) {
		      return true;
	      }
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteImageDirectory(files[i]);
	         }
	         else {
	           files[i].delete();

	        }
	      }
	    }
	    return( path.delete() );
	}

    // Decodes the Base64 image data and saves it to the image folder
    public static void saveImageToSD(String outputData) 
    {
        try 
        {
            JSONObject image = new JSONObject(outputData);
            boolean isPresent = true;
            File filename;
            filename = new File(Settings.IMAGE_PATH, image.getString("Name") + image.getString("Extension"));
            // Rejects names that resolve outside the image folder, for example through "..".
            if (!isInImageFolder(filename))
                return;
            
            //  If the Folder does not Exist, Create it and store the photo.
            if (!Settings.IMAGE_PATH.exists())
            {   // if directory does not exist
                // mkdir creates only the last directory level. If the parent is missing, isPresent
                // becomes false and nothing is written.
                isPresent = Settings.IMAGE_PATH.mkdir();
            }

             // An existing file is never overwritten.
             if(isPresent && !filename.exists()) {   // if the file is not saved yet
                String Data = image.getString("Data");
                byte[] myPicture;
    			myPicture = Base64.decode(Data);
    		    Bitmap bitmap = BitmapFactory.decodeByteArray(myPicture, 0, myPicture.length);

                try (OutputStream out = new FileOutputStream(filename)) {
                    // The decoded bitmap is always re-encoded as JPEG at quality 100, whatever
                    // Extension says. A payload that fails to decode throws here and is caught
                    // below, where the empty file is removed so a later save can write it.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    bitmap.recycle();
                   
                } catch (Exception e) {
                       filename.delete();
                       e.printStackTrace();
                } 
            }
        }
        catch (Exception e) 
        {
              e.printStackTrace();
        }
    }
    
    //Saving Function for Request Pictures
    public static boolean saveImageToSD(String outputData, int i, String[] s) 
    {
        try 
        {
            JSONObject image = new JSONObject(outputData);
            boolean isPresent = true;
            File filename;
            String fileName;
            // The suffix test here has no dot, so any name ending in JPG or JPEG is kept
            // unchanged.
            if (image.getString("Name").toUpperCase().endsWith("JPG") || image.getString("Name").toUpperCase().endsWith("JPEG"))
            	fileName = image.getString("Name");
            else
            	fileName = image.getString("Name") + image.getString("Extension");
            filename = new File(Settings.IMAGE_PATH, fileName);
            if (!isInImageFolder(filename))
                return false;
            
            // The grown copy is only visible inside this method. The caller's array keeps its old
            // length, and an i above s.length throws and returns false.
            if(i == s.length ) {
            	String[] temp = Arrays.copyOf(s, i + 1);
            	s = temp;
            }
            
            // s[i] is set before the file is written, so it holds the path even when the write
            // fails and false is returned.
            s[i] = Settings.IMAGE_PATH.toString() + "/" + fileName;
            //  If the Folder does not Exist, Create it and store the photo.
            if (!Settings.IMAGE_PATH.exists())
            {   // if directory does not exist
                isPresent = Settings.IMAGE_PATH.mkdir();
            }

             if(isPresent && !filename.exists()) {   // if the file is not saved yet
                String Data = image.getString("Data");
                byte[] myPicture;
    			myPicture = Base64.decode(Data);
    		    Bitmap bitmap = BitmapFactory.decodeByteArray(myPicture, 0, myPicture.length);

                try (OutputStream out = new FileOutputStream(filename)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    bitmap.recycle();
                } 
                catch(java.io.IOException e) {
                	 filename.delete();
                	 return false;
                }
                catch (Exception e) {
                	 filename.delete();
                	 return false;
                } 
            }
	         // Also true when the file already existed and nothing was written.
	         return true;
        }
        catch (Exception e) 
        {
              return false; 
        }
    }

    // Whether the file lies directly or indirectly inside the image folder
    private static boolean isInImageFolder(File file) throws IOException {
        String base = Settings.IMAGE_PATH.getCanonicalPath();
        // The trailing separator stops a sibling folder whose name starts with the same text from
        // matching. Canonical paths resolve ".." and symbolic links.
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    //Retrieving Image Name from concatenated String
    public static String getImageName(String pictureDirectory){
        // Returns the text after the last "/". "a/b/c.jpg" goes to "/b/c.jpg", then "/c.jpg", then
        // "c.jpg". Input without "/" is returned unchanged.
        String index = "/";
        String t = pictureDirectory;

        while(t.indexOf(index) != -1){
          t = t.substring(1);

          if(t.indexOf(index) != -1)
            t = t.substring(t.indexOf(index));
        }

        return t;
    }

    //Get the name part of the file name, before the first dot
    public static String getFileName(String pictureName){
      // "a.b.jpg" gives "a". For "..." split returns no parts, so the catch leaves "" as the
      // result.
      String[] ss = pictureName.split("\\.");
      String fileName = "";
      
      try{
    	fileName = ss[0];
      }catch(Exception e){
        e.printStackTrace();
      }
      
      return fileName;
    }

    //Get the extension of the file name, after the last dot
    public static String getFileExtension(String pictureName){
      // "a.b.jpg" gives "jpg". Trailing empty parts are dropped, so "photo" and "photo." both give
      // "photo".
      String[] pictureParts = pictureName.split("\\.");
      String ext = "";
      
      try{
        ext = pictureParts[pictureParts.length - 1];
      }catch(Exception e){
        e.printStackTrace();
      }

      return ext;
    }

    public static void addTimeStamp(String FilePath)
    {
        String formattedDate;
        
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        formattedDate = df.format(new Date());
        try
        {
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inSampleSize = 2;
        	
        	// A file that cannot be decoded gives null. getWidth then throws and the outer catch
        	// logs it, leaving the file unchanged.
        	Bitmap src = BitmapFactory.decodeFile(FilePath);
            Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            if(src != null && dest != null)
            {
	            Canvas cs = new Canvas(dest);
	            Paint tPaint = new Paint();
	            tPaint.setTextSize(20);
	            tPaint.setColor(Color.BLUE);
	            tPaint.setStyle(Paint.Style.FILL);
	            cs.drawBitmap(src, 0f, 0f, null);
	            float height = tPaint.measureText("yY");
	            cs.drawText(formattedDate, 20f, height+15f, tPaint);
            }
            
            try (FileOutputStream out = new FileOutputStream(new File(FilePath)))
            {
                // Overwrites the original file with the stamped copy at JPEG quality 80.
                dest.compress(Bitmap.CompressFormat.JPEG, 80, out);
                src.recycle();
                dest.recycle();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

  /** get the exif orientation of the image at {@code path}, or 0 */
	private static int getExifOrientation(final String path) {
		// Stays 0 when the file cannot be read. A missing tag gives ORIENTATION_NORMAL.
		int exifOrientation = 0;
		try {
			final ExifInterface exif = new ExifInterface(path);
			exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch(final IOException e) {
			e.printStackTrace();
		}
		Log.d("Image Orientation", "got orientation " + exifOrientation);
		return exifOrientation;
	}

	/** return a rotation in degrees based on the value of
	 * {@link android.media.ExifInterface#TAG_ORIENTATION}
	 */
	private static int getBitmapRotation(final int orientation) {
    	int rotation = 0;
		switch(orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_UNDEFINED:
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		// Mirrored orientations fall through to 0, so they are not rotated.
		default:
			break;
		}

		return rotation;
	}

	/**
	 * Shared by every caller. Each scale method overwrites it before building its matrix.
	 */
	private static int rotation = 0;
	
	public static String scaleGalleryImage(File f, String name)
	{
        String filePath = f.toString();
        rotation = getBitmapRotation(getExifOrientation(filePath));
        Matrix m = new Matrix();
        m.postRotate(rotation);

		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,o);
        
        //Find the correct scale value. It should be the power of 2.
        final int REQUIRED_SIZE=640;
        
		Bitmap galleryImage = decodeSampledBitmapFromFilePath(filePath, REQUIRED_SIZE, REQUIRED_SIZE);
		
		// The source is deleted only once the new file is written, so a failed write keeps the
		// original image.
		File file = new File(Settings.IMAGE_PATH, name);
        try (OutputStream  outFile = new FileOutputStream(file)) {
            Bitmap test = getResizedBitmap(galleryImage, 640, m);
            test.compress(Bitmap.CompressFormat.JPEG, 60, outFile);
            galleryImage.recycle();
            test.recycle();
            Uri mediaPath = Uri.fromFile(file);
            filePath = mediaPath.getPath();
    	
            outFile.flush();
            outFile.close();
            f.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
             e.printStackTrace();
        }
        
        return filePath;
	}
	
	public static String scaleCameraImage(String filename,  File f)
	{
        String filePath = f.toString();
        rotation = getBitmapRotation(getExifOrientation(filePath));
        Matrix m = new Matrix();
        m.postRotate(rotation);
        
		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,o);
 
        
        //Find the correct scale value. It should be the power of 2.
        final int REQUIRED_SIZE = 640;
        Bitmap cameraImage  = decodeSampledBitmapFromFilePath(filePath, REQUIRED_SIZE, REQUIRED_SIZE);
        String currentPath = Settings.IMAGE_PATH.toString();
        
        f.delete();
        
		File file = new File(currentPath, filename);
        try (OutputStream  outFile = new FileOutputStream(file)) {
            Bitmap resized = getResizedBitmap(cameraImage, 640, m);
            resized.compress(Bitmap.CompressFormat.JPEG, 60, outFile);
            cameraImage.recycle();
            resized.recycle();
            outFile.flush();
            outFile.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
             e.printStackTrace();
        }
        
        // Stamps and returns the path of f. That path names the written file only when f is
        // IMAGE_PATH/filename.
        addTimeStamp(filePath);      
        
        return filePath;
	}

    private static Bitmap getResizedBitmap(Bitmap bm, int newHeight, Matrix matrix) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        
        float bitmapRatio = (float)width / (float) height;
        
        // With positive dimensions the ratio is always above 0, so height becomes newHeight. For a
        // 1280x960 input and newHeight 640, the ratio is 1.333 and width is 853. The whole of bm is
        // scaled to that size.
        if(bitmapRatio > 0){
        	height = newHeight;
        	width = (int) (height * bitmapRatio);
        }else{
        	width = newHeight;
        	height = (int) (width / bitmapRatio);
        }

        // recreate the new Bitmap, applying the scale and then the orientation matrix
        matrix.preScale((float) width / bm.getWidth(), (float) height / bm.getHeight());
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        
        return resizedBitmap;
    }
	
	public static Bitmap decodeSampledBitmapFromFilePath(String res,
	        int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;

	    // The first pass reads only the dimensions. The second pass decodes with the sample size
	    // computed from them, and returns null if the file cannot be decoded.
	    BitmapFactory.decodeFile(res, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(res, options);
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options,
	        int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Doubles the sample size while half of each dimension still exceeds the request. For
	    // 4000x3000 at 640x640, halves are 2000x1500: 1 becomes 2 and then 4, and stops because
	    // 1500/4 = 375. The image decodes at 1000x750. Dimensions within the request give 1.
	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	public static String getPath(Uri uri, Activity activity) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    CursorLoader loader = new CursorLoader(activity, uri, projection, null, null, null);
	    // Runs the query on the calling thread and returns the DATA column of the first row. An
	    // empty cursor makes getString throw.
	    Cursor cursor = loader.loadInBackground();
	    cursor.moveToFirst();
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    String path = cursor.getString(column_index);
	    cursor.close();
	    return path;
	}
   
	//Getting the thumbnail path from the stored file name of the image id
    public static String getThumbnailPath(String imageId, ImageSQL db) {
		// If getImage returns null, image.getName() throws NullPointerException. Only
		// thumbnailExistsLocally checks for that.
		Images image = db.getImage(imageId);
	
		// Thumbnails are looked up as the stored name plus ".jpg" under THUMBNAIL_PATH.
		String sThumbnailPath = Settings.THUMBNAIL_PATH.toString() + File.separator + image.getName() + ".jpg";
		return sThumbnailPath;
	}
	
	//Getting the full picture path from the stored file name of the image id
	public static String getImagePath(String imageId, ImageSQL db){
		Images image = db.getImage(imageId);
		
		String sImagePath = Settings.IMAGE_PATH.toString() + File.separator + image.getName();
		return sImagePath;
	}
	
	//Check database and SD to see if the thumbnail of the image id exists
	public static boolean thumbnailExistsLocally(String imageId, ImageSQL db) {
    	  boolean exist = false;
    	  
    	  Images image = db.getImage(imageId);
    	 
    	  if(image!=null){
    	    File f = new  File(Settings.THUMBNAIL_PATH, image.getName() + ".jpg");
    	    
    	    if(f.exists()) 
    	      exist = true;
    	    else
    	      exist = false;
    	  }
    	  else 
    	    exist = false;
    	  
    	  return exist;
    	}
  
  // Checking the local storage to see if the image of the image id exists
	public static boolean fileExistsLocally(String imageId, ImageSQL db) {
      boolean exist = false;

      Images image = db.getImage(imageId);
    
      if(image!=null){
    	// A row with no stored name counts as not present.
    	if(image.getName() != null)      	  
    	{
      			File f = new  File(Settings.IMAGE_PATH, image.getName());
      			
      			if(f.exists()) 
      				exist = true;
      			else
      				exist = false;
    	}
      }
      else 
        exist = false;
      
      return exist;
  }
  
	//Get all the Image ID's based on the Database Request GUID
    public static String[] getImageIds(String guid, ImageIdSQL db)
    {
      return db.getImageIds(guid);
    }
}
