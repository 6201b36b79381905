/*
 * Empty subclass of android.graphics.Color that keeps every inherited member.
 */
package com.velrelor.graphics;

public class Color extends android.graphics.Color {
}
