/*
 * Keeps game settings and per-mission completion flags as public fields. It loads them from and
 * saves them to the activity's private SharedPreferences by reflecting over the public fields. The
 * constructor clears the mission flags, then reads storage so that saved values override the
 * defaults, then registers itself. sEntityRegistry.gameSceneActivity must be set before
 * construction. Float, int, boolean and boolean-array fields are handled; any other type is logged
 * and skipped.
 */
package com.dralevan.bbfree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Locale;

public class SavableOptions extends BaseEntity {

	/**
	 * Field names are the preference keys, so renaming a field loses its saved value.
	 */
	public boolean	developerAllowAnyEpoch          = true;
	public boolean	soundMusicEnable                = true;
	public boolean	soundSFXEnable                  = true;
	public boolean	controlsMovementTouchEnable     = true;
	public boolean	controlsMovementTiltEnable      = false;
	public boolean	controlsMovementTrackballEnable = false;
	public boolean	controlsZoomMultitouchEnable    = true;
	public boolean	controlsZoomSliderEnable        = true;
	public int      start_count                     = 0;
	public boolean  user_rated                      = false;
	/**
	 * One flag per Mission constant, indexed by its mission number.
	 */
	public boolean []missionCompleted               = new boolean[Scene.Mission.values().length];
	
	public SavableOptions() {
		resetMissionCompleted();
		readFromStorage();
		sEntityRegistry.options = this;
	}

	public void resetMissionCompleted(){
		for (Scene.Mission mis : Scene.Mission.values()) {
            int misNum = mis.getMissionNo();
            // Negative mission numbers have no slot and are skipped.
            if(misNum >= 0){
            	missionCompleted[misNum] = false;
            }    
        }
	}
	
	// Public fields are persisted by reflection, keyed by field name
	public void readFromStorage() {
		SharedPreferences sharedPreferences = sEntityRegistry.gameSceneActivity.getPreferences(Activity.MODE_PRIVATE);
		// getFields also returns public fields inherited from BaseEntity; their types go through
		// the same checks.
		for(Field f : SavableOptions.class.getFields()){
			try{
				readField(sharedPreferences, f);		
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void readField(SharedPreferences sharedPreferences, Field f) throws IllegalArgumentException, IllegalAccessException {
		String typeName = f.getType().getName();
		if (typeName.equals("float")) {
			// The field's current value is the default, so a missing key keeps it; on first run
			// every field keeps its initializer.
			f.setFloat(this, sharedPreferences.getFloat(f.getName(), f.getFloat(this)));
		}
		else if (typeName.equals("int")) {
			f.setInt(this, sharedPreferences.getInt(f.getName(), f.getInt(this)));
		}
		else if (typeName.equals("boolean")) {
			f.setBoolean(this, sharedPreferences.getBoolean(f.getName(), f.getBoolean(this)));
		}
		else if (f.getType().isArray()) {
			Class cType = f.getType().getComponentType();
			Object arr = f.get(this);
			int len = Array.getLength(arr);
			if (cType == boolean.class) {
				for (int i=0; i<len; i++) {
					// Each element gets its own key of the form name_index, such as
					// missionCompleted_0; Locale.US keeps the digits ASCII. Only indices within
					// the current array length are read.
					Array.setBoolean(arr,i,sharedPreferences.getBoolean(String.format(Locale.US, "%s_%d", f.getName(), i), Array.getBoolean(arr,i)));
				}
			}
			else {
		 		Log.e("Options readField", "Unsupported array element type: " + cType + " for variable: " + f.getName());
			}
		}
		else {
	 		Log.e("Options readField", "Unsupported variable type: " + typeName + " for variable: " + f.getName());
		}	
	}

	public void writeToStorage() {
		SharedPreferences sharedPreferences = sEntityRegistry.gameSceneActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for(Field f : SavableOptions.class.getFields()){
			try{
				 writeField(editor,f);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// commit writes synchronously; its success result is ignored.
		editor.commit();
	}
	
	/**
	 * Must use the same types and key scheme as readField, or saved values will not load back.
	 */
	private void writeField(SharedPreferences.Editor editor, Field f) throws IllegalArgumentException, IllegalAccessException {
		String typeName = f.getType().getName();
			if (typeName.equals("float")) {
				editor.putFloat(f.getName(), f.getFloat(this));			
			}
			else if (typeName.equals("int")) {
				editor.putInt(f.getName(), f.getInt(this));			
			}
			else if (typeName.equals("boolean")) {
				editor.putBoolean(f.getName(), f.getBoolean(this));			
			}
			else if (f.getType().isArray()) {
				Class cType = f.getType().getComponentType();
				Object arr = f.get(this);
				int len = Array.getLength(arr);
				if (cType == boolean.class) {
					for (int i=0; i<len; i++) {
						editor.putBoolean(String.format(Locale.US, "%s_%d", f.getName(), i), Array.getBoolean(arr,i));
					}
				}
				else {
			 		Log.e("Options writeField", "Unsupported array element type: " + cType + " for variable: " + f.getName());
				}
			}
			else {
		 		Log.e("Options writeField", "Unsupported variable type: " + typeName + " for variable: " + f.getName());
			}
	}
	
}
