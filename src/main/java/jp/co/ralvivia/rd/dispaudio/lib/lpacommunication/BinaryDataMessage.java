/*
 * A CAN message whose payload is a raw byte array. write emits it as one length byte followed by
 * the bytes, and only for a layout whose dataType is 7 and whose size rule the payload meets.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.DataOutputStream;
import java.io.IOException;

class BinaryDataMessage extends CanMessage {

	private final byte[] data;

	public BinaryDataMessage(int canId, String name, int dataType, byte[] data) {
		super(canId, name, dataType);
		this.data = ByteUtils.resize(data, data.length);
	}

	protected BinaryDataMessage(byte[] data, CanLayout layout) {
		super(layout.canId, layout.name, DATA_TYPE_BINARY_DATA);
		this.data = data;
	}

	@Override
	public byte[] getBinaryData() {
		return ByteUtils.resize(this.data, this.data.length);
	}

	@Override
	boolean write(DataOutputStream dos, CanLayout layout) throws IOException {
		// only the binary layout can be written by this message
		if (layout.dataType != 7) {
			throw new IllegalArgumentException("invalid layout");
		}

		int len = this.data.length;
		// Variable-size layouts accept up to layout.size bytes, and fixed ones need exactly
		// layout.size. With size 8, a 5-byte payload is written as 5 then its bytes if the layout
		// is variable. If it is fixed, write returns false and writes nothing.
		if ((layout.sizeVariable && len > layout.size) ||
			(!layout.sizeVariable && len != layout.size)) {

			return false;
		}

		dos.writeByte(len);
		dos.write(this.data);
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("BinaryDataCM{")
			.append(getName())
			.append("(0x").append(Integer.toHexString(getId())).append("), ")
			.append(ByteUtils.formatBytes(this.data))
			.append("}")
			.toString();
	}
}
