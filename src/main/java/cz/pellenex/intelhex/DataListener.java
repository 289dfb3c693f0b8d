/*
 * Callback receiving address-tagged byte blocks and an end-of-data signal.
 */
package cz.pellenex.intelhex;

public interface DataListener {
	void data(int address, byte[] data);
	void eof();
}
