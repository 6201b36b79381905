package com.velrelor.mazec.util;

/**
 * キャンセル用例外クラス。
 *
 */
public class ProcessCanceledException extends Exception {
}
