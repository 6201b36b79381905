/*
 * getDrawer builds and returns a new StrokeDrawer3Mid on every call, taking no arguments.
 */
package com.velrelor.mazec.stroke;

/**
 * 手書き文字の描画処理を実装したクラスのインスタンスを取得するFactoryクラス
 *
 */
public class StrokeDrawerFactory {
	public static final int DRAWER_BUFFERED = 1;
	public static final int DRAWER_SIMPLE = 2;

	public static StrokeDrawer getDrawer() {
		return new StrokeDrawer3Mid();
	}
}
