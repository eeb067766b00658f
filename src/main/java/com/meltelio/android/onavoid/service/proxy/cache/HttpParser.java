/*
 * Parses HTTP messages incrementally from successive ByteBuffers and reports each stage to an
 * IHttpMessageArrived callback. A state machine moves from command line to headers, then to a body
 * sized by Content-Length, chunked encoding, or no body at all, before returning to the command
 * line. Partial lines and counters persist across parseData calls, so a buffer may split a message
 * anywhere. If the callback rejects the command line or headers, or a chunk header fails to parse,
 * the parser enters RawContent and passes all later bytes to onRawContent. No state leads out of
 * RawContent. A callback must be set before parsing, because the command and header steps call it
 * without a null check.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpParser {
	protected StringBuilder mHttpCommand = null; 
	private IHttpMessageArrived mMessageArrivedCallback = null;
	LogInterface log = Logger.WARNINGS_LOG;

	private StringBuilder mCurrentHttpHeader;
	protected Map<String, String> mHttpHeaders;

	private enum HttpParsingState {
		CommandLine,
		HttpHeader,
		Content,
		ContentChunkedHeader,
		ContentChunkedData,
		RawContent,
	}
	
	private HttpParsingState mState = HttpParsingState.CommandLine;
	private int mContentLength;
	/**
	 * Bytes of the body delivered so far. In chunked mode it keeps counting across chunks, so
	 * onContent offsets run over the whole body.
	 */
	private int mHttpDataOffset;
	/**
	 * Carries the last byte of an unfinished line into the next buffer, so a "\r" ending one
	 * buffer and a "\n" starting the next still end the line.
	 */
	private byte mLastChar = 0;
	private final StringBuilder mChunkLine = new StringBuilder();
	
	private ByteBuffer mDataBuffer;
	
	public static class HttpHeaderField
	{
		public final String name;
		public final String value;
		
		public HttpHeaderField(String name, String value) {
			this.name = name;
			this.value = value;
		}	
	}
	
	public interface IHttpMessageArrived {
		void onContent(int offset, ByteBuffer data);
		void onRawContent(ByteBuffer data);
		boolean onCommandLine(String commandLine);
		boolean onHeaders(Map<String, String> headers);
		boolean isCommandLineValid(ByteBuffer data);
	}
	
	public HttpParser() throws IOException
	{
		mHttpCommand = new StringBuilder();
		mContentLength = 0;
		mHttpHeaders = new LinkedHashMap<String, String>();
		mHttpDataOffset = 0;		
	}
	
	public void setOnMessageArrived(IHttpMessageArrived callback)
	{
		mMessageArrivedCallback = callback;
	}
	
	/**
	 * Keeps calling readHttpLine until the buffer is drained. Each step advances the position or
	 * changes state, and a single buffer may hold the end of one message and the start of the
	 * next.
	 */
	public void parseData(ByteBuffer data) {
		mDataBuffer = data;
		log.dfmt("parseData: %d", data.limit());

		do {
			readHttpLine();
		} while(mDataBuffer.hasRemaining());
	}
	
	/**
	 * With no content left, onContent gets an empty view, because the limit is set to the
	 * position, to signal the end of the message. Otherwise it gets a view capped at the bytes
	 * still owed. For example, with Content-Length 10 and 4 bytes available, onContent(0, 4 bytes)
	 * leaves the offset at 4. A next buffer of 8 bytes then delivers min(8, 6) = 6 at offset 4,
	 * and the remaining 2 bytes are parsed as a new command line.
	 */
	private void readHttpContent() {
		log.dfmt("%d", mContentLength);
		if (mContentLength == 0) {
			log.dfmt("No content; finished (more remaining: %d)", mDataBuffer.remaining());
			log.dfmt("HttpMessage: %s", mHttpCommand);
			
			int oldLimit = mDataBuffer.limit();
			int oldPosition = mDataBuffer.position();

			((Buffer) mDataBuffer).limit(oldPosition);
			if (mMessageArrivedCallback != null) {
				mMessageArrivedCallback.onContent(0, mDataBuffer);
			}
			((Buffer) mDataBuffer).limit(oldLimit);
			((Buffer) mDataBuffer).position(oldPosition);
			log.dfmt("Remaining after callback: %d", mDataBuffer.remaining());

			mState = HttpParsingState.CommandLine;
			mHttpCommand = new StringBuilder();
			mHttpHeaders = new LinkedHashMap<String, String>();
		} else {
			int count = Math.min(mDataBuffer.remaining(), (mContentLength - mHttpDataOffset));
			log.dfmt("Copying from %d (%d bytes)", mHttpDataOffset, count);

			int oldLimit = mDataBuffer.limit();
			int pos = mDataBuffer.position();
			((Buffer) mDataBuffer).limit(pos + count);
			if (mMessageArrivedCallback != null) {
				mMessageArrivedCallback.onContent(mHttpDataOffset, mDataBuffer);
			}
			((Buffer) mDataBuffer).limit(oldLimit);
			((Buffer) mDataBuffer).position(pos + count);
			
			mHttpDataOffset += count;
			
			if (mHttpDataOffset >= mContentLength) {
				log.d("Finished reading content");
				
				mState = HttpParsingState.CommandLine;
				mHttpDataOffset = 0;
				mContentLength = 0;
				mHttpCommand = new StringBuilder();
				mHttpHeaders = new LinkedHashMap<String, String>();
			}
		}
	}
	
	/**
	 * Appends each byte as a char, dropping every "\r", and returns true only after consuming a
	 * "\r\n" pair. A bare "\n" is appended as text and does not end the line. Input "ab\r\ncd"
	 * fills "ab", returns true and leaves "cd" unread.
	 */
	private boolean readToEndOfLine(StringBuilder target) {
		byte lastChar = mLastChar;
		boolean done = false;
		
		while(mDataBuffer.hasRemaining()) {
			byte newByte = mDataBuffer.get();
			
			if (lastChar == '\r' && newByte == '\n') {
				done = true;
				break;
			}
			
			if (newByte != '\r') {
				target.append((char)newByte);
			}
			
			lastChar = newByte;
		}
		
		mLastChar = done ? 0 : lastChar;
		return done;
	}
	
	private void readHttpCommand() {
		int oldPos = mDataBuffer.position();
		
		// Only the start of a command line can be checked; a continuation was checked already.
		boolean isValidCommandLine = mHttpCommand.length() > 0
				|| mMessageArrivedCallback.isCommandLineValid(mDataBuffer);
		
		((Buffer) mDataBuffer).position(oldPos);
		
		if (!isValidCommandLine)
		{
			log.dfmt("Invalid partial command: %s", mHttpCommand);
			mState = HttpParsingState.RawContent;
		}
		else
		{
			boolean wasEol = readToEndOfLine(mHttpCommand);
			String command = mHttpCommand.toString();
			log.d(command);
			
			if (wasEol) {
				log.d("Finished");
				
				mState = HttpParsingState.HttpHeader;
				mCurrentHttpHeader = new StringBuilder();
				
				boolean valid = mMessageArrivedCallback.onCommandLine(command);
				if (!valid) {
					log.dfmt("Invalid command: %s", command);
					((Buffer) mDataBuffer).position(oldPos);
					mState = HttpParsingState.RawContent;
				}
			}
		}
	}
	
	/**
	 * Splits at the first colon only, so "Host: a:80" gives the name "Host" and the value "a:80".
	 * The name is kept untrimmed, and a line without a colon gives null.
	 */
	public static HttpHeaderField parseHttpHeaderLine(String headerLine)
	{		
		String[] comps = headerLine.split(":", 2);
		
		return (comps.length != 2) ? null : new HttpHeaderField(comps[0], comps[1].trim());
	}
	
	private void readHttpHeader() {
		int oldPos = mDataBuffer.position();
		
		boolean wasEol = readToEndOfLine(mCurrentHttpHeader);
		String headerString = mCurrentHttpHeader.toString();
		log.d(headerString);
		
		if (wasEol) {
			String trimmed = headerString.trim();
			if (trimmed.length() > 0)
			{
				HttpHeaderField header = parseHttpHeaderLine(trimmed);
				
				if (header == null) {
					log.d("Invalid HTTP header - ignored");
				} else {
					// A repeated header name overwrites the earlier value.
					mHttpHeaders.put(header.name, header.value);
					log.d("Finished current header");
				}
				
				mCurrentHttpHeader = new StringBuilder();
			} else {
				log.d("Finished all headers");
				
				boolean valid = mMessageArrivedCallback.onHeaders(mHttpHeaders);
				if (!valid) {
					log.dfmt("Invalid HTTP headers: %s", mHttpHeaders.toString());
					((Buffer) mDataBuffer).position(oldPos);
					mState = HttpParsingState.RawContent;					
				} else {
					mState = HttpParsingState.Content;
				
					// Content-Length takes precedence over chunked encoding. A negative or
					// unparseable length becomes 0, and so does a missing one, in which case the
					// body is treated as empty.
					String contentLength = HttpMessage.getHeaderIgnoringCase(mHttpHeaders, "Content-Length");
					if (contentLength != null) {
						try {
							mContentLength = Integer.parseInt(contentLength);
							if (mContentLength < 0) {
								mContentLength = 0;
							}
						} catch(NumberFormatException nf) {
							mContentLength = 0;
						}
					} else if ("chunked".equalsIgnoreCase(HttpMessage.getHeaderIgnoringCase(mHttpHeaders, "Transfer-Encoding"))) {
						mContentLength = 0;
						mState = HttpParsingState.ContentChunkedHeader;
					} else {
						mContentLength = 0;
						log.dfmt("readHttpHeader: No Content length: %d remaining (pos = %d)", mDataBuffer.remaining(), mDataBuffer.position());
					}
					
					log.dfmt("Content length: %d", mContentLength);
					
					// Handle the case where we didn't receive any content - handle the message, and revert to the CommandLine state
					if (mContentLength == 0 && mDataBuffer.remaining() == 0)
					{
						readHttpContent();
					}
				}
			}
		}
	}

	/**
	 * Wraps an IllegalArgumentException from setting a buffer limit or position as an unchecked
	 * exception.
	 */
	public static class StupidBufferException extends RuntimeException
	{
		public StupidBufferException(Throwable t)
		{
			super(t);
		}
	}

	/**
	 * Alternates between reading a chunk-size line and delivering that many data bytes. For
	 * example, the line "1a;ext" drops the extension and parses "1a" in base 16 as 26. A size of 0
	 * marks the last chunk, and the parser then waits for the closing empty line.
	 */
	private void readHttpContentChunked() {
		if (mState == HttpParsingState.ContentChunkedHeader)
		{
			boolean eol = readToEndOfLine(mChunkLine);
			
			if (eol) {
				String headerString = mChunkLine.toString();
				mChunkLine.setLength(0);
				log.dfmt("Header: %s", headerString);
				if (headerString.length() == 0) {
					// The line end after the previous chunk's data.
					return;
				}
				
				String[] comps = headerString.split(";", 2);

				int chunkLength;
				try {
					chunkLength = Integer.parseInt(comps[0].trim(), 16);
				} catch (NumberFormatException nf) {
					// A line that is not hex, or a signed negative value such as "-1", is treated
					// as invalid.
					chunkLength = -1;
				}

				if (chunkLength < 0) {
					log.dfmt("Invalid chunk header: %s", headerString);
					mContentLength = 0;
					mHttpDataOffset = 0;
					mState = HttpParsingState.RawContent;
					return;
				}

				mContentLength = chunkLength;
				log.dfmt("Chunk length: %d", mContentLength);					
				
				mState = HttpParsingState.ContentChunkedData;			
			}
		} else if (mState == HttpParsingState.ContentChunkedData) {
			log.dfmt("Read chunk data %d (from %d)", mContentLength, mHttpDataOffset);
			
			if (mContentLength == 0)
			{
				log.d("Reached last chunk");
				// The empty line that ends the body, which may span reads.
				if (!readToEndOfLine(mChunkLine)) {
					return;
				}
				mChunkLine.setLength(0);
				
				mState = HttpParsingState.CommandLine;
				mHttpDataOffset = 0;
				mContentLength = 0;
				mHttpCommand = new StringBuilder();
				mHttpHeaders = new LinkedHashMap<String, String>();
			} else {
				int oldLimit = mDataBuffer.limit();
				int pos = mDataBuffer.position();
				// Delivers only what this buffer holds. If a 26-byte chunk arrives with 10 bytes
				// available, onContent gets 10 and 16 remain for the next call.
				int count = Math.min(mDataBuffer.remaining(), mContentLength);

				try {
					((Buffer) mDataBuffer).limit(pos + count);					
				} catch(IllegalArgumentException ex) {
					throw new StupidBufferException(ex);
				}

				if (mMessageArrivedCallback != null) {
					mMessageArrivedCallback.onContent(mHttpDataOffset, mDataBuffer);
				}
				((Buffer) mDataBuffer).limit(oldLimit);

				try {
					((Buffer) mDataBuffer).position(pos + count);
				} catch (IllegalArgumentException ex)
				{
					throw new StupidBufferException(ex);

				}
				mHttpDataOffset += count;
				mContentLength -= count;
				if (mContentLength > 0) {
					return;
				}
				// The line end after the data is read as an empty chunk header line.
				mState = HttpParsingState.ContentChunkedHeader;
			}
		}
	}

	private void readHttpLine() {
		switch (mState) {
			case CommandLine:
				readHttpCommand();
				break;
			case HttpHeader:
				readHttpHeader();
				break;
			case Content:
				readHttpContent();
				break;
			case RawContent:
				// The position is forced to the end whatever the callback consumed, so the
				// parseData loop always finishes the buffer.
				int oldPos = mDataBuffer.position();
				int remaining = mDataBuffer.remaining();
				mMessageArrivedCallback.onRawContent(mDataBuffer);
				((Buffer) mDataBuffer).position(oldPos + remaining);
				break;
			case ContentChunkedHeader:
				readHttpContentChunked();
				break;
			case ContentChunkedData:
				readHttpContentChunked();
				break;
		}
	}
}
