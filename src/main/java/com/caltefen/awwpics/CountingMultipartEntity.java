package com.caltefen.awwpics;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports, while it is written, the bytes written so far.
 */
public class CountingMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener m_listener;

	public CountingMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		m_listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				m_listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				m_listener.transferred(++transferred);
			}
		});
	}
}
