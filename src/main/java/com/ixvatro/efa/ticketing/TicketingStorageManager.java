package com.ixvatro.efa.ticketing;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistent store the manager hands to every backend in inject: the purchased tickets of each
 * backend, kept in one file per backend name in the app's files folder.
 */
public class TicketingStorageManager {

	private Context context;

	public TicketingStorageManager(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	private File getFile(String backendName) {
		return new File(context.getFilesDir(), "ticketing_" + backendName + ".ser");
	}

	/** Locked for all instances: the manager makes a new one at each inject, the files stay. */
	@SuppressWarnings("unchecked")
	public List<Ticket> loadPurchasedTickets(String backendName) throws TicketingStorageException {
		synchronized (TicketingStorageManager.class) {
			File file = getFile(backendName);
			if (!file.exists()) {
				return new ArrayList<Ticket>();
			}
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (List<Ticket>) in.readObject();
			} catch (Exception e) {
				throw new TicketingStorageException(e);
			}
		}
	}

	public void savePurchasedTickets(String backendName, List<Ticket> tickets) throws TicketingStorageException {
		synchronized (TicketingStorageManager.class) {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(backendName)))) {
				out.writeObject(new ArrayList<Ticket>(tickets));
			} catch (Exception e) {
				throw new TicketingStorageException(e);
			}
		}
	}

	public void teardown() {
		context = null;
	}
}
