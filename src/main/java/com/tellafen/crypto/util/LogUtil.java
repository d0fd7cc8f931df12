/*
 * A static logging facade that sends each message to Android's log and to every registered
 * LogOutput, filtered by one global level. Nothing is logged until setLevel lowers the level from
 * LEVEL_NONE.
 */
package com.tellafen.crypto.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogUtil {

	public interface LogOutput {
		void Output(String output);
	}

	public static final int LEVEL_ALWAYS = 0;
	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_ERROR = 3;
	public static final int LEVEL_NONE = 100;
	private static List<LogOutput> outputs = new ArrayList<LogOutput>();
	/**
	 * Starts at LEVEL_NONE (100), which is above every message level, so all logging is off by
	 * default.
	 */
	private static int level = LEVEL_NONE;

	public static int getLevel() {
		return level;
	}
	public static void setLevel(int newLevel) {
		level = newLevel;
	}
	public static void addOutput(LogOutput output) {
		// Compares by identity, so registering the same listener twice has no effect, while two
		// equal but distinct objects are both kept.
		for (LogOutput o: outputs) {
			if (o == output)
				return; 
		}
		outputs.add(output);
	}

	/**
	 * A message passes when the current level is at or below its own level. For example, at
	 * LEVEL_INFO (2), info and error messages pass and debug (1) messages are dropped;
	 * LEVEL_ALWAYS (0) lets all three through.
	 */
	public static boolean checkLevel(int levelTarget) {
		if (level <= levelTarget)
			return true;
		return false;
	}
	public static void info(String tag, String msg) {
		if (checkLevel(LEVEL_INFO)) {
			Log.i(tag, msg);
			for (LogOutput output: outputs) {
				output.Output("信息： " + tag + " - " + msg + "\n");
			}
		}
	}
	public static void error(String tag, String msg) {
		if (checkLevel(LEVEL_ERROR)) {
			Log.e(tag, msg);
			for (LogOutput output: outputs) {
				output.Output("错误： " + tag + " - " + msg + "\n");
			}
		}
	}
	public static void error(String tag, String msg, Throwable tr) {
		if (checkLevel(LEVEL_ERROR)) {
			Log.e(tag, msg, tr);

			for (LogOutput output: outputs) {
				output.Output("错误： " + tag + " - " + msg+",异常：" + tr.getMessage() + "\n");
			}
		}
	}
	public static void debug(String tag, String msg) {
		if (checkLevel(LEVEL_DEBUG)) {
			Log.d(tag, msg);
			for (LogOutput output: outputs) {
				output.Output("调试： " + tag + " - " + msg + "\n");
			}
		}
	}
}
