/*
 * Builds the popup shown when a mission starts, is won or is failed, assembling it entirely from
 * resources looked up by name. The dialog type picks a sound and a link name; the link is a string
 * resource whose text is a base name, and fixed suffixes on that base name give the title, image,
 * message and up to two buttons. Each button's action resource holds a keyword that
 * generateOnClickListener maps to a handler. The code treats -1 as a failed lookup, and any part
 * whose resources fail to resolve is simply left out of the dialog.
 */
package com.dralevan.bbfree;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class MissionDialogBuilder extends BaseEntity {
	/**
	 * Type selects both the sound played when the dialog is built and the name of its link
	 * resource.
	 */
	public enum Type { Start, Win, Fail };
	
	public static CustomDialog build(Context context, Scene.Mission mission, Type type) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
		
		// Start plays nothing here; the start sound is played later by the mission_start button
		// handler instead.
		switch (type) {
			case Start: {
				break;
			}
			case Win: {
				sEntityRegistry.soundManager.startSound(R.raw.sfx_mission_win);
				break;
			}
			case Fail: {
				sEntityRegistry.soundManager.startSound(R.raw.sfx_mission_fail);
				break;
			}
		}
		
		
		String dialogLinkName = "";
		// A win that checkAllMissionsDone reports as finishing every mission uses one shared link,
		// mission_dialog_full_last or mission_dialog_free_last depending on the edition, instead
		// of the per-mission link.
		if (type == Type.Win && sEntityRegistry.scene.checkAllMissionsDone(mission)) {
			dialogLinkName = String.format("mission_dialog_%s_last", sEntityRegistry.isFullVersion ? "full" : "free");
		} else {
			dialogLinkName = getDialogLinkName(mission, type);			
		}
		
		// Two-level lookup: the link's text is the base name, so several links can point at one
		// set of dialog resources.
		int dialogResourceLinkId = getDialogStringResourceIdByName(dialogLinkName);
		// If the link does not resolve, the builder is created with nothing set, giving an empty
		// dialog.
		if (dialogResourceLinkId == -1) {
			Log.e("MissionDialog", "Can't resolve dialog link id by name: " + dialogLinkName);
		} else {
			// For example, a link whose text is "foo" makes the title lookup "foo_title" and the
			// message lookup "foo_message".
			String dialogResourceBaseName = (String) sEntityRegistry.gameSceneActivity.getText(dialogResourceLinkId);
			
			int dialogResourceTitleId 							= getDialogStringResourceIdByName(dialogResourceBaseName + "_title");
			// The image is indirect too: "<base>_image" is a string resource whose text names the
			// drawable.
			int dialogResourceImageId 							= resolveDialogDrawableIdResourceId(dialogResourceBaseName + "_image");
			int dialogResourceMessageId 						= getDialogStringResourceIdByName(dialogResourceBaseName + "_message");
			int dialogResourceButtonPositiveCaptionId 	= getDialogStringResourceIdByName(dialogResourceBaseName + "_button_positive_caption");
			int dialogResourceButtonPositiveActionId	 	= getDialogStringResourceIdByName(dialogResourceBaseName + "_button_positive_action");
			int dialogResourceButtonNegativeCaptionId 	= getDialogStringResourceIdByName(dialogResourceBaseName + "_button_negative_caption");
			int dialogResourceButtonNegativeActionId 		= getDialogStringResourceIdByName(dialogResourceBaseName + "_button_negative_action");
			
			if (dialogResourceTitleId != -1) {
				customBuilder.setTitle(dialogResourceTitleId);
			}
			
			if (dialogResourceImageId != -1) {
				customBuilder.setImage(dialogResourceImageId);
			}
			
			if (dialogResourceMessageId != -1) {
				customBuilder.setMessage(dialogResourceMessageId);
			}
			
			// A button is added only when its caption and action both resolve and the action
			// keyword is known; otherwise that button is omitted.
			if (dialogResourceButtonPositiveCaptionId != -1 && dialogResourceButtonPositiveActionId != -1)  {
				DialogInterface.OnClickListener listener = generateOnClickListener(type, dialogResourceButtonPositiveActionId);
				if (listener != null) {
					customBuilder.setPositiveButton(dialogResourceButtonPositiveCaptionId, listener);
				}
			}
			
			if (dialogResourceButtonNegativeCaptionId != -1 && dialogResourceButtonNegativeActionId != -1) {
				DialogInterface.OnClickListener listener = generateOnClickListener(type, dialogResourceButtonNegativeActionId);
				if (listener != null) {
					customBuilder.setNegativeButton(dialogResourceButtonNegativeCaptionId, listener);
				}
			}
		}
		
		return customBuilder.create();
	}
	
	/**
	 * Reads the action resource's text and compares it exactly against the known keywords; an
	 * unrecognised keyword is logged and null is returned, which makes the caller skip the button.
	 */
	private static DialogInterface.OnClickListener generateOnClickListener(Type type, int dialogResourceButtonActionId) {
		String actionName = (String) sEntityRegistry.gameSceneActivity.getText(dialogResourceButtonActionId);
		DialogInterface.OnClickListener listener = null;
		
		// Every handler dismisses the dialog and resumes the engine before doing its own step,
		// then removes the mission dialog.
		if (actionName.contentEquals("mission_start")) {
			listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sEntityRegistry.engine.resume();
					sEntityRegistry.gameSceneActivity.removeDialog(GameSceneActivity.MISSION_DIALOG);
					sEntityRegistry.soundManager.startSound(R.raw.sfx_mission_start);
				}
			};		
		} else if (actionName.contentEquals("mission_select")) {
			listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sEntityRegistry.engine.resume();
					sEntityRegistry.gameState.selectMission();
					sEntityRegistry.gameSceneActivity.removeDialog(GameSceneActivity.MISSION_DIALOG);
				}
			};		
		} else if (actionName.contentEquals("main_menu")) {
			listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sEntityRegistry.engine.resume();
					sEntityRegistry.gameState.showMainMenu(true);
					sEntityRegistry.gameSceneActivity.removeDialog(GameSceneActivity.MISSION_DIALOG);
				}
			};		
		} else if (actionName.contentEquals("get_full_version")) {
			listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sEntityRegistry.engine.resume();
					sEntityRegistry.gameState.showMainMenu(true);
					sEntityRegistry.gameSceneActivity.removeDialog(GameSceneActivity.MISSION_DIALOG);
					sEntityRegistry.gameSceneActivity.callMarketGetFullVersion();
				}
			};		
		} else if (actionName.contentEquals("mission_retry")) {
			listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sEntityRegistry.engine.resume();
					sEntityRegistry.gameState.reloadMission();
					sEntityRegistry.gameSceneActivity.removeDialog(GameSceneActivity.MISSION_DIALOG);
				}
			};
		} else {
			Log.e("MissionDialog", "Unknown button action: " + actionName);
		}

		return listener;
	}

	/**
	 * Two-digit zero padding, e.g. Win, epoch 3, mission 7 gives "mission_dialog_win_03_07";
	 * values of 100 or more print three digits.
	 */
	private static String getDialogLinkName(Scene.Mission mission, Type type) {
		String typeName = "";
		
		switch (type) {
			case Start: {
				typeName = "start";
				break;
			}
			case Win: {
				typeName = "win";
				break;
			}
			case Fail: {
				typeName = "fail";
				break;
			}
		}
		
		return String.format("mission_dialog_%s_%02d_%02d", typeName, mission.getEpochId(), mission.getMissionId());
	}
	
	/**
	 * Returns -1 when either the string link or the drawable it names fails to resolve.
	 */
	private static int resolveDialogDrawableIdResourceId(String imageLinkVariableName) {
		int ret = -1;
		
		int imageExternalLinkId = getDialogStringResourceIdByName(imageLinkVariableName);
		if (imageExternalLinkId != -1) {
			String imageExternalLink = (String) sEntityRegistry.gameSceneActivity.getText(imageExternalLinkId);
		
			ret = getDialogDrawableResourceIdByName(imageExternalLink);
		}
		
		return ret;
	}
	
	private static int getDialogStringResourceIdByName(String variableName) {
		// Looks the name up as a field of the generated string resource class, so it must match
		// the resource name exactly.
		return Scene.getResourceIdByClassAndFieldName(R.string.class, variableName);
	}

	private static int getDialogDrawableResourceIdByName(String variableName) {
		// Same lookup against the generated drawable resource class.
		return Scene.getResourceIdByClassAndFieldName(R.drawable.class, variableName);
	}
}
