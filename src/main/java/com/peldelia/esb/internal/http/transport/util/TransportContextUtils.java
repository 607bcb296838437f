/*
 * Converts the payload of an HTTP transport context into a string message and republishes request
 * settings under HTTP-specific context keys. A stream payload is read fully, decoded with the
 * request encoding or else the Content-Type charset or the default, and dumped as hex to standard
 * output; other payloads are appended as text. The dump helpers print two-digit upper-case hex,
 * sixteen values per line.
 */
package com.peldelia.esb.internal.http.transport.util;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.common.util.Util;
import com.peldelia.esb.internal.model.message.IContextPayload;
import com.peldelia.esb.internal.model.message.TipContextBuilder;
import com.peldelia.esb.internal.model.transport.ITransportContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;

import org.springframework.util.StringUtils;

public class TransportContextUtils {
	private static ILogger logger = LoggerFactory.getInstance().getLogger(TransportContextUtils.class);

	@SuppressWarnings("unchecked")
	public static void buildTransportContext(ITransportContext context) {
		String encoding = (String) context.getProperty("$tip_message.req.encoding");

		StringBuffer buffer = new StringBuffer();
		Object payload = context.getMessage().getMessagePayload();

		BufferedReader reader = null;
		try {
			if ((payload instanceof InputStream)) {
				InputStream inputStream = (InputStream) payload;
				Map<String, Object> mimeHeaders = (Map<String, Object>) context.getMessage().getProtocolHeaders();

				// An encoding property with text wins; only otherwise is the Content-Type header
				// consulted.
				String charset = !StringUtils.hasText(encoding) ? getCharsetFromContentType(mimeHeaders, encoding) : encoding;
				reader = new BufferedReader(new InputStreamReader(inputStream, charset));


				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n = 0;
				// Reads until read returns -1, so the whole body is held in memory; a zero-length
				// read just loops again.
				while ((n = inputStream.read(chunk)) >= 0) {
					bytes.write(chunk, 0, n);
				}
				byte[] buf = bytes.toByteArray();
				int len = buf.length;
				// An unknown charset name already fails in the InputStreamReader constructor
				// above, before reading, and ends as an IllegalStateException.
				String str = new String(buf, 0, len, charset);
				buffer.append(str);

				PrintStream out = System.out;
				out.println("---- data len=(" + len + ") ----");
				out.println("---- bin1 ------");
				int ln = 0; int v1 = 0; int v2 = 0;
				char c1 = '\000';
				char c2 = '\000';
				for (int i = 0; i < len; i++) {
					// Masking with 0xFF gives 0..255, so division and remainder by 16 give the two
					// nibbles: byte -1 becomes 255, printed FF.
					v1 = buf[i] & 0xFF;
					v2 = v1 / 16;
					int v3 = v1 % 16;
					c1 = v2 >= 10 ? (char) ('A' + (v2 - 10)) : (char) ('0' + v2);
					c2 = v3 >= 10 ? (char) ('A' + (v3 - 10)) : (char) ('0' + v3);

					if (ln > 0) out.print(' ');
					out.print(c1);
					out.print(c2);

					ln++;
					// Breaks after every sixteenth value; the println after the loop ends a
					// partial last line.
					if (ln == 16) {
						out.print('\n');
						ln = 0;
					}
				}
				out.println("");
				out.println("---- bin2 ------");
				ln = 0;
				for (int i = 0; i < len; i++) {
					byte b1 = buf[i];
					// Shift-and-mask yields the same nibbles as the first dump: 0x3C gives 3 and
					// 12, printed 3C.
					v1 = b1 >> 4 & 0xF;
					v2 = b1 & 0xF;
					c1 = v1 >= 10 ? (char) ('A' + (v1 - 10)) : (char) ('0' + v1);
					c2 = v2 >= 10 ? (char) ('A' + (v2 - 10)) : (char) ('0' + v2);

					if (ln > 0) out.print(' ');
					out.print(c1);
					out.print(c2);

					ln++;
					if (ln == 16) {
						out.print('\n');
						ln = 0;
					}
				}
				out.println("");
			} else {
				buffer.append(payload);
			}
		} catch (Exception e) {
			logger.warn("Transform http inputstream to string failed!", e);
			// Any read or decode failure aborts before the message is rebuilt, so the context
			// keeps its old message.
			throw new IllegalStateException(e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.warn("close reader stream failure!", e);
			}
		}

		TipContextBuilder builder = TipContextBuilder.withPayload(buffer.toString());

		IContextPayload oldPayload = context.getMessage();

		// build messageHeaders
		builder.setMessageHeaders(oldPayload.getMessageHeaders());

		// build protocolHeaders
		Map<String, Object> protocol = (Map<String, Object>) oldPayload.getProtocolHeaders();
		protocol.put("remote.addr", context.getProperty("remote.addr"));
		builder.setProtocolHeaders(protocol);

		// build ESBHeaders
		builder.copyESBHeaders(oldPayload.getESBHeaders());

		// The old message is replaced, so later steps see the decoded string instead of the
		// stream.
		context.setMessage(builder.build());

		// copy context to next context
		context.addProperty("$http_content.type", context.getProperty("$tip_message.reply.content.type"));
		context.addProperty("$http_request.encoding", context.getProperty("$tip_message.req.encoding"));
		context.addProperty("$http_reply.encoding", context.getProperty("$tip_message.rep.encoding"));
	}

	public static String getCharsetFromContentType(Map<String, Object> headers, String encoding) throws Exception {
		String contentType = (String) headers.get("Content-Type");
		if (contentType != null) {
			return getCharSetEncoding(contentType, encoding);
		}
		// Without a Content-Type header, a null encoding falls back to Util's default.
		return encoding == null ? Util.getDefaultEncoding() : encoding;
	}

	/**
	 * Takes the text between the '=' after charset and the next ';' or the end, then strips quotes
	 * and spaces. Example: text/xml; charset="UTF-8" yields "UTF-8" and then UTF-8; a type without
	 * charset returns the given encoding or the default.
	 */
	private static String getCharSetEncoding(String contentType, String encoding) {
		if (contentType == null) {
			return encoding == null ? Util.getDefaultEncoding() : encoding;
		}
		int index = contentType.indexOf("charset");

		if (index == -1) {
			return encoding == null ? Util.getDefaultEncoding() : encoding;
		}
		int indexOfEq = contentType.indexOf("=", index);
		int indexOfSemiColon = contentType.indexOf(";", indexOfEq);

		String value = null;
		if (indexOfSemiColon > 0)
			value = contentType.substring(indexOfEq + 1, indexOfSemiColon);
		else {
			value = contentType.substring(indexOfEq + 1, contentType.length())
					.trim();
		}

		if (value.indexOf('"') != -1) {
			value = value.replaceAll("\"", "");
		}

		return value.trim();
	}

	/**
	 * Prints len ints from buf starting at pos; only the low eight bits of each show, so 0x1A5
	 * prints A5. A newline is always printed last, even for len zero.
	 */
	public static void dumpIntBuf(int[] buf, int pos, int len, PrintStream out) {
		char c1 = '\000';
		char c2 = '\000';
		int lineCount = 0;
		for (int i = 0; i < len; i++) {
			int v1 = buf[(pos + i)];
			int v2 = v1 >> 4 & 0xF;
			int v3 = v1 & 0xF;
			c1 = v2 >= 10 ? (char) ('A' + (v2 - 10)) : (char) ('0' + v2);
			c2 = v3 >= 10 ? (char) ('A' + (v3 - 10)) : (char) ('0' + v3);
			if (lineCount > 0) out.print(' ');
			out.print(c1);
			out.print(c2);
			lineCount++;
			if (lineCount == 16) {
				out.print('\n');
				lineCount = 0;
			}
		}
		out.print('\n');
	}

	/**
	 * Same layout as dumpIntBuf for bytes; pos plus len must stay within buf or indexing throws.
	 */
	public static void dumpBuf(byte[] buf, int pos, int len, PrintStream out) {
		char c1 = '\000';
		char c2 = '\000';
		int lineCount = 0;
		for (int i = 0; i < len; i++) {
			byte b1 = buf[(pos + i)];
			int v1 = b1 >> 4 & 0xF;
			int v2 = b1 & 0xF;
			c1 = v1 >= 10 ? (char) ('A' + (v1 - 10)) : (char) ('0' + v1);
			c2 = v2 >= 10 ? (char) ('A' + (v2 - 10)) : (char) ('0' + v2);
			if (lineCount > 0) out.print(' ');
			out.print(c1);
			out.print(c2);
			lineCount++;
			if (lineCount == 16) {
				out.print('\n');
				lineCount = 0;
			}
		}
		out.print('\n');
	}
}
