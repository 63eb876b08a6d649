package com.quadedor.copni.firmware;

/**
 * Told after each firmware packet has been sent.
 */
public interface IProgressHandler {
	void onStepComplete(int packetNumber, int totalPackets);
}
