package com.quadedor.copni.firmware;

/**
 * The built-in firmware image. The vendor image is not available, so there is none: the image
 * data is empty and firmwareRevision stays 0.
 */
public class FirmwareData {
	public static int firmwareRevision;

	public static String getImageData() {
		return "";
	}
}
