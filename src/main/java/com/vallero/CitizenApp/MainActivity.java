/*
 * Acts as the home screen. On creation it restores its Settings from saved state or, on first
 * launch, from the launching intent's extras. On Android 6.0 and later it then asks at runtime for
 * location, camera and storage-write access, and shows a toast if any of them is refused. The
 * options menu shows the account entry only while the token expiration stored in Prefs is valid;
 * choosing that entry hands Settings to UpdateAccount through intent extras.
 */
package com.vallero.CitizenApp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.vallero.Citizen.R;
import com.vallero.Data.Prefs;
import com.vallero.support.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity {

	private Menu mnu;
	private View v;
	/**
	 * Holds the session settings: filled in onCreate, written back in onSaveInstanceState and
	 * copied into the intent mySettings starts.
	 */
	Settings s = new Settings();
	
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any
	 * other code go to the superclass.
	 */
	private final int REQUEST_CODE_MULTIPLE_PERMISSIONS = 124;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		s.SaveToInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// A non-null bundle means the activity is being recreated, so saved state is used instead
		// of the extras it was first started with.
		if (savedInstanceState != null) {
			s.LoadFromInstanceState(savedInstanceState);
		} else {
			Bundle bun = getIntent().getExtras();
			s.LoadFromInstanceState(bun);
		}
		
		// Runtime permission prompts exist only from API 23; on older versions permissions are
		// granted at install.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			checkRequiredPermissions();
	}

	private void checkRequiredPermissions()
	{
		List<String> permissionsNeeded = new ArrayList<>();
		final List<String> permissionsList = new ArrayList<>();
		// Each missing permission is queued so all three go out in one request. A false return
		// adds a label, e.g. missing location with no rationale due adds "GPS".
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add("GPS");
		if (!addPermission(permissionsList, Manifest.permission.CAMERA))
			permissionsNeeded.add("Camera");
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add("Write to storage");
		if (permissionsList.size() > 0) 
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
				REQUEST_CODE_MULTIPLE_PERMISSIONS);
		}
	}

	/**
	 * Adds the permission to the list whenever it is not granted. Returns false only when it is
	 * missing and no rationale should be shown; a granted permission, or a missing one that
	 * warrants a rationale, returns true.
	 */
	private boolean addPermission(List<String> permissionList, String permission)
	{
		if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			permissionList.add(permission);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (!shouldShowRequestPermissionRationale(permission))
					return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_MULTIPLE_PERMISSIONS:
			{
				// All three start as granted so that ones left out of the request, because they
				// were already held, do not raise the warning. The loop then overwrites entries
				// with real results: a request for only CAMERA that is denied sets CAMERA to
				// denied and shows the toast.
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				
				for (int i = 0; i < permissions.length; i++) {perms.put(permissions[i], grantResults[i]);}
				
				if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
						|| perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(this, "A required permission has been denied", Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean result = true;
		// API 11 and later inflate the menu resource. Older versions build the items in code with
		// ids 3 (Quit) and 1 (Update Account), which onOptionsItemSelected matches beside the
		// resource ids.
		if(Build.VERSION.SDK_INT>=11)
		{
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.main, menu);
		    result = super.onCreateOptionsMenu(menu);
		}
		else
		{
			menu.add(Menu.NONE, 3, 3, "Quit");   // groupId, itemId, order, title
			if (Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration"))) {
				menu.add(Menu.NONE, 1, 1, "Update Account");
			}//groupId, itemId, order, title
			//  Save the menu reference
			mnu = menu;
			//  Enable the menu group
			mnu.setGroupEnabled(Menu.NONE, true);
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if(Build.VERSION.SDK_INT>=11)
	    {
		// Runs each time the menu is about to show, so the account item follows a sign-in or
		// expiry that happened after the menu was created.
		MenuItem mi = menu.findItem(R.id.action_account);
		mi.setVisible(Settings.isTokenValid(Prefs.getString(getApplicationContext(), "TokenExpiration")));
	    }
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean h=true;
	    switch (item.getItemId()) 
	    {
		case R.id.action_account:
			//  Start Account activity
			mySettings(v);
			break;
		case 1:
			//  Start Account activity
			mySettings(v);
			break;
		case R.id.action_exit:
			Settings.closeApp(this);
			break;
		case 3:
			Settings.closeApp(this);
			break;
		// False tells the framework the item was not handled here.
		default:
			h=false;
	    }
	    return h;
	}
	
	/**
	 * The view argument is not used; the intent carries only the Settings extras.
	 */
	public void mySettings(View view) {
	    Intent i = new Intent(MainActivity.this, UpdateAccount.class);  //  UpdateAccount
		s.AddToIntent(i);
		startActivity(i);
	}
}
