/*
 * Background thread that wakes every 15 minutes, takes the accumulated error counters from
 * ErrorStorage and stores each one as a row in the error counter table. Each row for one run
 * shares a single timestamp. terminate releases the latch so the thread leaves its loop; an
 * interrupt also ends it. Construction fails with NullPointerException when the table cannot be
 * obtained.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.content.Context;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.storage.database.ErrorCounterTable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ErrorCollectorThread extends Thread {

	/**
	 * A count of one, so a single terminate call releases both the current wait and any later one.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private ErrorCounterTable errorCounterTable;

	public ErrorCollectorThread( Context context ) throws NullPointerException {
		errorCounterTable = ErrorCounterTable.create(context);
		if ( errorCounterTable == null )
			throw new NullPointerException("Couldn't get ErrorCOunterTable instance!");
	}

	@Override
	public void run() {
		Logger.i("Starting..");
		while ( true ) {
			try {
				// Returns true only after terminate counted the latch down, which ends the loop;
				// false means the 15 minutes ran out, so the counters are collected.
				boolean rv = latch.await(15, TimeUnit.MINUTES);
				if ( rv == true )
					break;
			} catch (InterruptedException e) {
				// An interrupt ends the thread without a final collection.
				break;
			}

			Logger.d("Collecting Error Counters...");
			List<ErrorStorage.Error> errors = ErrorStorage.collectCounters();
			Logger.ifmt("Handling %d Errors..", errors.size());
			if ( !errors.isEmpty() ) {
				saveErrors(errors);
			}
			Logger.d("Done");
		}
		Logger.i("Going down..");
	}

	/**
	 * Save the errors in the error counter table
	 */
	private void saveErrors(List<ErrorStorage.Error> errors) {
		Date now = new Date();
		for ( ErrorStorage.Error error : errors ) {
			Logger.wfmt("Saving error %s (%d)\t\t(errno=%d):\t\t%d", error.type, error.type.ordinal(),
						error.errno, error.count);

			// The type is stored by its enum ordinal, so reordering ErrorType changes the meaning
			// of rows already saved.
			errorCounterTable.addErrorCounterEntry( error.type.ordinal(),
											error.errno, error.count, now, error.sample);
		}
	}

	/**
	 * stop this thread
	 */
	public void terminate() {
		latch.countDown();
	}

}
