/*
 * Stand-in for the image chooser library, which no registry serves: the file that a chosen image
 * was copied to.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String filePathOriginal;

	ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}
