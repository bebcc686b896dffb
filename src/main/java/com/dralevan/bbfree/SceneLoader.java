package com.dralevan.bbfree;

import android.util.Log;

import com.dralevan.bbfree.objects.Anomaly;
import com.dralevan.bbfree.objects.Background;
import com.dralevan.bbfree.objects.BackgroundFixed;
import com.dralevan.bbfree.objects.Ball;
import com.dralevan.bbfree.objects.BaseObject;
import com.dralevan.bbfree.objects.Horizon;
import com.dralevan.bbfree.objects.MissionCamera;
import com.dralevan.bbfree.objects.NPCBall;
import com.dralevan.bbfree.objects.ParticleSystem;
import com.dralevan.bbfree.objects.PlayerBall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneLoader extends BaseEntity {
	/**
	 * Because find() is used and \s* may match nothing, any line containing // anywhere is treated
	 * wholly as a comment, including text after a command.
	 */
	private static Pattern mCommentPattern = Pattern.compile("\\s*//\\s*([\\s\\S]*)");
	/**
	 * Group 1 is the first non-space token, group 2 is the rest of the line. Blank or
	 * whitespace-only lines do not match and are skipped.
	 */
	private static Pattern mCommandPattern = Pattern.compile("\\s*(\\S+)\\s*([\\s\\S]*)");
	/**
	 * Matches name=value pairs whose value has no spaces. Tokens not in this form are skipped
	 * without error; for example setTimeSpeedBounds=1.0,2.0 gives the value "1.0,2.0".
	 */
	private static Pattern mVariablesPattern = Pattern.compile("\\s*(\\S+)\\s*=\\s*(\\S+)\\s*");
	/**
	 * Splits "x,y" around the comma, allowing spaces on either side; "1.0 , 2.0" gives 1.0 and
	 * 2.0.
	 */
	private static Pattern mVec2dfPattern = Pattern.compile("\\s*(\\S+)\\s*,\\s*(\\S+)\\s*");
	
	/**
	 * The enum constant name must match a raw resource field name. The success flag from
	 * readResource is not passed back.
	 */
	public void loadScene(Scene.Mission nextMission) {
		readResource(nextMission.name());
	}
	
	/**
	 * Чтение данных с ресурса
	 * @param resourceName - имя ресурса без расширения (например "missionnumber1")
	 * @return true если все загрузилось успешно
	 */
	private boolean readResource(String resourceName) {
		// Stays false unless every line of the file was interpreted and the stream ended normally.
		boolean result = false;
		Log.v("SceneLoader", "readResource: " + resourceName + " begin");
		int resourceId = getSceneResourceId(resourceName);
		// -1 means no raw resource has this name; the method returns false without logging
		// anything here.
		if(resourceId != -1) {
			InputStream is = sEntityRegistry.gameSceneActivity.getResources().openRawResource(resourceId);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
			try {
				String s;
				// Line numbers are 1-based; getWhere reports them in error messages.
				int stringNo = 1;
				while ((s = br.readLine()) != null) {
					// The first failing line stops the whole file. Objects deferred from earlier
					// lines stay queued.
					if(interpretLine(s, resourceName, stringNo) == false) {
						// остановить чтение
						return result;
					}
					++stringNo;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			} finally {
				// Closing the reader closes the raw resource stream too, on every way out.
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.v("SceneLoader", "readResource: " + resourceName + " success");
			result = true;
		}
		return result;
	}

	/**
	 * Интерпретировать строку. Если возникли ошибки, то их показать с нужной подробностью
	 * @param oneLine - строка для интерпретации
	 * @param resourceName
	 * @param stringNo
	 * @return - true если можно продолжить чтение
	 */
	private boolean interpretLine(String oneLine, String resourceName, int stringNo) {
		// The comment test runs first, so a comment line is never parsed as a command.
		Matcher matcherComment = mCommentPattern.matcher(oneLine);
		if (matcherComment.find()) {
			// комментарий
			Log.v("SceneLoader", "comment string: " + matcherComment.group(1));
		} else {
			Matcher matcherCommand = mCommandPattern.matcher(oneLine);
			if (matcherCommand.find()) {
				String command = matcherCommand.group(1);
				String sVariables = matcherCommand.group(2);
				Log.v("SceneLoader", "command string: command: '" + command + "' variables: '" + sVariables + "'");
				/// интерпретируем variables
				
				Matcher matcherVariable = mVariablesPattern.matcher(sVariables);
				ArrayList<VariableValueHolder> variables = new ArrayList<VariableValueHolder>();
				while(matcherVariable.find()) {
					String variable = matcherVariable.group(1);
					String value = matcherVariable.group(2);
					Log.v("SceneLoader", "   variable: '" + variable + "' value: '" + value + "'");
					variables.add(new VariableValueHolder(variable, value));
				}
				
				// A command with no variables is still dispatched, with an empty list.
				if(interpretCommand(command, variables, resourceName, stringNo) == false) {
					return false; // не читать дальше
				}
			}
		}
		return true;
	}

	private class VariableValueHolder {
		String variable;
		String value;
		public VariableValueHolder(String variable, String value) {
			this.variable = variable;
			this.value = value;
		}
	}
	
	/**
	 * Интерпретировать строку, которая уже разделена на команду и переменные
	 * @param command - команда для исполнения
	 * @param variables - ArrayList переменных
	 * @return - true если можно продолжить интерпретирование
	 */
	private boolean interpretCommand(String command, ArrayList<VariableValueHolder> variables, String resourceName, int stringNo) {
		// contentEquals is an exact, case-sensitive match, so "import" is an unknown command.
		if (command.contentEquals("Import")) {
			return importCommand(variables, resourceName, stringNo);
		} else if (command.contentEquals("Physics")) {
			return physicsCommand(variables, resourceName, stringNo);
		} else if (command.contentEquals("Mission")) {
			return missionCommand(variables, resourceName, stringNo);
		} 
		
		// команды создания объектных слоев
		else if (command.contentEquals("Background")) {
			Background o = new Background();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			// The object is queued only after all its variables were accepted; a rejected object
			// is dropped.
			sEntityRegistry.objectManager.deferAddObject(o);	// добавить в объект менеджер
			return true;
		} else if (command.contentEquals("BackgroundFixed")) {
			BackgroundFixed o = new BackgroundFixed();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			sEntityRegistry.objectManager.deferAddObject(o);	// добавить в объект менеджер
			return true;
		} else if (command.contentEquals("MissionCamera")) {
			MissionCamera o = new MissionCamera();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			// Camera, Horizon, PlayerBall and ParticleSystem fill single slots, while the other
			// types are added as list objects.
			sEntityRegistry.objectManager.deferSetSingletoneObject(ObjectManager.SingletoneObject.Camera, o);	// добавить в объект менеджер
			return true;
		} else if (command.contentEquals("Horizon")) {
			Horizon o = new Horizon();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			sEntityRegistry.objectManager.deferSetSingletoneObject(ObjectManager.SingletoneObject.Horizon, o);	// добавить в объект менеджер
			return true;
		} else if (command.contentEquals("Ball")) {
			Ball o = new Ball();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			sEntityRegistry.objectManager.deferAddObject(o);	// добавить в объект менеджер
			return true;
		} else if (command.contentEquals("NPCBall")) {
			NPCBall o = new NPCBall();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			sEntityRegistry.objectManager.deferAddObject(o);	// добавить в объект менеджер
			return true;
		} else if (command.contentEquals("PlayerBall")) {
			PlayerBall o = new PlayerBall();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			sEntityRegistry.objectManager.deferSetSingletoneObject(ObjectManager.SingletoneObject.PlayerBall, o);	// добавить в объект менеджер
			return true;
		} else if (command.contentEquals("ParticleSystem")) {
			ParticleSystem o = new ParticleSystem();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			sEntityRegistry.objectManager.deferSetSingletoneObject(ObjectManager.SingletoneObject.ParticleSystem, o);
			return true;
		} else if (command.contentEquals("Anomaly")) {
			Anomaly o = new Anomaly();
			boolean result = objectCommand(o, command, variables, resourceName, stringNo);
			if(result == false) {
				return false;
			}
			sEntityRegistry.objectManager.deferAddObject(o);
			return true;
		} else {
			// An unknown command aborts the rest of this file and any outer importing file.
			Log.e("SceneLoader", "Unknown command: " + command + getWhere(resourceName, stringNo));
			return false;
		}
	}
	
	/**
	 * command: Object
	 * @param obj - тот объект, который создается сейчас
	 * @param command - имя создаваемого объекта
	 * @param variables - массив аттрибутов с их значениями
	 * @return - true если успешно
	 */
	private boolean objectCommand(BaseObject obj, String command, ArrayList<VariableValueHolder> variables, String resourceName, int stringNo) {
		// Variables are applied in file order, and the first one the object rejects ends
		// processing.
		for(VariableValueHolder vvh : variables) {
			if(obj.processVariable(vvh.variable, vvh.value) == false) {
				Log.e("SceneLoader", "Object " + command + " can't process " + vvh.variable + getWhere(resourceName, stringNo));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * command: Import sceneName=number1.
	 * @param variables
	 * @return - true если успешно
	 */
	private boolean importCommand(ArrayList<VariableValueHolder> variables, String resourceName, int stringNo) {
		String sceneName = null;
		for(VariableValueHolder vvh : variables) {
			// If sceneName appears twice, the last value wins.
			if (vvh.variable.contentEquals("sceneName")) {
				sceneName = vvh.value;										
			} else {
				Log.e("SceneLoader", "command import: unknown variable: " + vvh.variable + getWhere(resourceName, stringNo));
				return false;
			}
		}
		
		if(sceneName == null) {
			Log.e("SceneLoader", "command import: where is sceneName? " + getWhere(resourceName, stringNo));
			return false;
		}
		
		// The import is read recursively in place, so its objects are queued before the following
		// lines. A failure inside it stops the outer file too.
		if(readResource(sceneName) == false) return false;
		
		return true;
	}

	/**
	 * command: Physics setDensity=4.0 setTimeSpeedBounds=1.0,2.0 setTimeSpeed=4.5
	 * @param variables
	 * @return - true если успешно
	 */
	private boolean physicsCommand(ArrayList<VariableValueHolder> variables, String resourceName, int stringNo) {
		for(VariableValueHolder vvh : variables) {
			if(vvh.variable.contentEquals("setDensity")) {
				// Float.valueOf throws NumberFormatException on a malformed number; it is not
				// caught here.
				sEntityRegistry.scene.mDensity = valueAsFloat(vvh.value);
			} else if(vvh.variable.contentEquals("setTimeSpeedBounds")) {
				// A malformed pair is logged and becomes Vec2df.zero, and processing continues.
				Vec2df v = valueAsVec2df(vvh.value);
				sEntityRegistry.scene.setTimeSpeedBounds(v.x, v.y);
			} else if(vvh.variable.contentEquals("setTimeSpeed")) {
				sEntityRegistry.scene.setTimeSpeed(valueAsFloat(vvh.value));
			} else {
				Log.e("SceneLoader", "command physics: unknown variable: " + vvh.variable + getWhere(resourceName, stringNo));
				return false;								
			}
		}
		
		return true;
	}

	/**
	 * command Mission setLifeLimits=0.0,1.0 setDisableObjectViewableOptimisation=true
	 * @param variables - массив аттрибутов и их значений
	 * @return - true если успешно
	 */
	private boolean missionCommand(ArrayList<VariableValueHolder> variables, String resourceName, int stringNo) {
		for(VariableValueHolder vvh : variables) {
			if(vvh.variable.contentEquals("setLifeLimits")) {
				Vec2df v = valueAsVec2df(vvh.value);
				sEntityRegistry.scene.setLifeLimits(v.x, v.y);
			} else if(vvh.variable.contentEquals("setDisableObjectViewableOptimisation")) {
				sEntityRegistry.scene.setDisableObjectViewableOptimisation(valueAsBoolean(vvh.value));
			} else {
				Log.e("SceneLoader", "command missionCommand: unknown variable: " + vvh.variable + getWhere(resourceName, stringNo));
				return false;								
			}
		}
		
		return true;
	}

	private String getWhere(String resourceName, int stringNo) {
		return " scene: " + resourceName + ":" + stringNo;
	}

	private final int getSceneResourceId(String sceneResName) {
		return Scene.getResourceIdByClassAndFieldName(R.raw.class, sceneResName);
	}

	/**
	 * Получить значение как число с плавающей точкой
	 * @param value - исходное значение в виде строки
	 * @return полученное значение как число с плавающей точкой
	 */
	public static float valueAsFloat(String value) {
		return Float.valueOf(value.trim());
	}

	/**
	 * Получить значение как целое число
	 * @param value - исходное значение в виде строки
	 * @return полученное значение как целое число
	 */
	static public int valueAsInt(String value) {
		// Parsed as a float and then truncated toward zero: "2.9" gives 2, "-2.9" gives -2.
		return (int)Float.valueOf(value.trim()).floatValue();
	}

	static public Vec2df valueAsVec2df(String value) {
		Matcher m = mVec2dfPattern.matcher(value);
		if (m.find()) {
			return new Vec2df(Float.valueOf(m.group(1)).floatValue()
					, Float.valueOf(m.group(2)).floatValue());
		}
		Log.e("SceneLoader", "valueAsVec2df: can't parse " + value);
		return Vec2df.zero;
	}

	static public boolean valueAsBoolean(String value) {
		// Only "true", in any letter case, gives true; "1", "yes" or null give false.
		return Boolean.parseBoolean(value);
	}
}
