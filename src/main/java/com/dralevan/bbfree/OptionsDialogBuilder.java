/*
 * Builds the options popup from the options_dialog layout. It copies the shared saved options into
 * that layout's checkboxes and reads them back. A caller is expected to build the dialog, call
 * readFromOptions to fill the checkboxes, and call writeToOptions once the user is done, since
 * both helpers address the same eight checkbox ids. The developer section is made visible only
 * when the registry's developer flag is set.
 */
package com.dralevan.bbfree;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class OptionsDialogBuilder extends BaseEntity {
	public static CustomDialog build(Context context) {
		// Prepare custom dialog
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
		
		// Attach layout to dialog
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewTemplate = inflater.inflate(R.layout.options_dialog, null);
		// Backing out dismisses the dialog and then shows the logo and main menu; it does not call
		// writeToOptions, so the checkbox state is not copied back on this path.
		customBuilder.setTitle(R.string.options_dialog_title).setContentView(viewTemplate).setBackPressed(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
                 dialog.dismiss();
                 sEntityRegistry.gameSceneActivity.showLogo();
                 sEntityRegistry.gameSceneActivity.showMainMenu();
				}
		});
		
		CustomDialog dialog = customBuilder.create();
		
		// The developer views are shown only after create(); when the flag is off they keep
		// whatever visibility the layout gives them.
		if (BaseEntity.sEntityRegistry.developer) {
			dialog.findViewById(R.id.options_developer_section).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.options_developer_section_hdivider).setVisibility(View.VISIBLE);
		}
		
		return dialog;
	}
	
	/**
	 * Expects a dialog built from options_dialog; the developer checkbox is filled even while its
	 * section is hidden.
	 */
	public static void readFromOptions(Dialog dialog) {
		SavableOptions options = sEntityRegistry.options;
		
		((CheckBox)dialog.findViewById(R.id.options_developer_allow_any_epoch)).setChecked(options.developerAllowAnyEpoch);		
		((CheckBox)dialog.findViewById(R.id.options_sound_music)).setChecked(options.soundMusicEnable);		
		((CheckBox)dialog.findViewById(R.id.options_sound_sfx)).setChecked(options.soundSFXEnable);		
		((CheckBox)dialog.findViewById(R.id.options_touch_movement)).setChecked(options.controlsMovementTouchEnable);		
		((CheckBox)dialog.findViewById(R.id.options_tilt_movement)).setChecked(options.controlsMovementTiltEnable);
		((CheckBox)dialog.findViewById(R.id.options_trackball_movement)).setChecked(options.controlsMovementTrackballEnable);
		((CheckBox)dialog.findViewById(R.id.options_multitouch_zoom)).setChecked(options.controlsZoomMultitouchEnable);
		((CheckBox)dialog.findViewById(R.id.options_zoom_slider)).setChecked(options.controlsZoomSliderEnable);
	}
	
	/**
	 * Updates only the shared in-memory options object; nothing here saves them.
	 */
	public static void writeToOptions(Dialog dialog) {
		SavableOptions options = sEntityRegistry.options;
		
		options.developerAllowAnyEpoch				= ((CheckBox)dialog.findViewById(R.id.options_developer_allow_any_epoch)).isChecked();
		options.soundMusicEnable						= ((CheckBox)dialog.findViewById(R.id.options_sound_music)).isChecked();
		options.soundSFXEnable							= ((CheckBox)dialog.findViewById(R.id.options_sound_sfx)).isChecked();
		options.controlsMovementTouchEnable 		= ((CheckBox)dialog.findViewById(R.id.options_touch_movement)).isChecked();
		options.controlsMovementTiltEnable  		= ((CheckBox)dialog.findViewById(R.id.options_tilt_movement)).isChecked();
		options.controlsMovementTrackballEnable	= ((CheckBox)dialog.findViewById(R.id.options_trackball_movement)).isChecked();
		options.controlsZoomMultitouchEnable 		= ((CheckBox)dialog.findViewById(R.id.options_multitouch_zoom)).isChecked();
		options.controlsZoomSliderEnable			 	= ((CheckBox)dialog.findViewById(R.id.options_zoom_slider)).isChecked();
	}
}
