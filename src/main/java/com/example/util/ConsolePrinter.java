/*
 * Prints an object's string form as one line on standard output.
 */
package com.example.util;

public class ConsolePrinter {
	public static void print(Object obj) {
		System.out.println(obj);
	}
}
