/*
 * Wraps the stream given to writeTo in a counter, so while the multipart body is written the
 * listener receives the running total of bytes after every write.
 */
package com.torvano.im.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 上传时报告已写出的字节数
 */
public class MyCustomMultipartEntity extends MultipartEntity {
	private final ProgressListener mListener;

	public MyCustomMultipartEntity(ProgressListener listener) {
		super();
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made for each writeTo call, so writing the body again restarts the
		// count at zero.
		super.writeTo(new CountingOutputStream(outstream, mListener));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener mListener;
		private long mTransferred = 0;

		public CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			mListener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Passing the whole block through avoids FilterOutputStream's default, which would
			// split it into single-byte writes.
			out.write(b, off, len);
			mTransferred += len;
			mListener.transferred(mTransferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			mTransferred++;
			mListener.transferred(mTransferred);
		}
	}
}
