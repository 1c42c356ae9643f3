/*
 * Lets a Bitmap go through Java serialization: the bitmap field is transient, and
 * writeObject/readObject store it after the default fields as a length-prefixed PNG, with length
 * -1 for no bitmap.
 */
package com.ixvatro.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Bitmap that can be serialized; it is written as PNG.
 */
public class SerializableBitmap implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (bitmap == null) {
			// A length of -1 marks a missing bitmap, so readObject leaves the field null.
			out.writeInt(-1);
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			out.writeInt(bytes.size());
			bytes.writeTo(out);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int length = in.readInt();
		// A negative length means no bytes follow, and the field stays null.
		if (length >= 0) {
			byte[] data = new byte[length];
			in.readFully(data);
			bitmap = BitmapFactory.decodeByteArray(data, 0, length);
		}
	}
}
