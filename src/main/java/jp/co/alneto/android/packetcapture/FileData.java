/*
 * Holds one capture file's name and byte size, fixed once by the constructor.
 */
package jp.co.alneto.android.packetcapture;

/**
 * One capture file of the dump directory: its name and its size in bytes.
 */
public class FileData {
	public final String name;
	public final long size;

	public FileData(String name, long size) {
		this.name = name;
		this.size = size;
	}
}
