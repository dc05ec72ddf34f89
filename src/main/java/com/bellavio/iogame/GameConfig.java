/*
 * Declares an empty class with no fields or methods.
 */
package com.bellavio.iogame;

public class GameConfig {
	
}
