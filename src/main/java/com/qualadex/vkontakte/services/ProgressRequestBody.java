/*
 * Request body that streams a file and reports progress. It copies the file into the sink in
 * chunks of at most 16384 bytes and flushes after each one. Whenever the whole-number percentage
 * changes, it broadcasts "polyglot.vk.upload.progress" with the intent's extras plus a percent
 * extra.
 */
package com.qualadex.vkontakte.services;

import android.content.Intent;

import com.qualadex.vkontakte.BroadcastSender;

import c.a.o;
import c.am;
import c.bb;

import d.h;
import d.p;
import d.z;

import java.io.File;
import java.io.IOException;

class ProgressRequestBody extends bb {
	
	final UploadService uploadService;
	private final File file;
	private final String mediaType;
	private final Intent intent;
	
	public ProgressRequestBody(UploadService service, File file, String mediaType, Intent intent) {
		this.uploadService = service;
		this.file = file;
		this.mediaType = mediaType;
		this.intent = intent;
	}
	
	@Override
	public long a() {
		// The length reported here is the file size at call time.
		return file.length();
	}
	
	@Override
	public void a(h sink) throws IOException {
		z source = null;
		try {
			source = p.a(file);
			
			long total = 0;
			long read;
			long fileLength = file.length();
			long progress = 0, progressNew = 0;
			
			while ((read = source.a(sink.c(), 16384)) != -1) {
				total += read;
				sink.flush();
				
				// Example: 40000 of 160000 bytes gives 100 * 40000 / 160000 = 25, and integer
				// division rounds down.
				progressNew = 100 * total / fileLength;
				// Because the percentage only rises from 0 to 100, at most 100 broadcasts are
				// sent, however many chunks there are.
				if (progress != progressNew) {
					Intent broadcast = new Intent("polyglot.vk.upload.progress");
					broadcast.putExtras(intent.getExtras());
					broadcast.putExtra("percent", progressNew);
					BroadcastSender.sendLocalBroadcast(broadcast);
					
				}
				progress = progressNew;
				
			}
		} finally {
			o.a(source);
		}
	}
	
	@Override
	public am b() {
		return am.a(mediaType);
	}
}
