/*
 * Holds eight untyped fields whose meaning depends on which methods use them, and every instance
 * method casts them without checking. Methods a and b read an HTML stream and insert a script
 * built from the string fields. Methods d and e keep a LinkedList of DeferredAction in b: an
 * action runs at once when a_3 holds a MapDelegateHolder; otherwise it is queued and a delegate is
 * built from the context in e and the options in g. Methods f, g, h, i and j read a hex preference
 * value and produce an l2_2 in h_2, using a key named by c when c is set.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.t_2;

import availability.AvailabilityChecker;
import availability.AvailabilityHolder;
import availability.ServicesUnavailableException;
import callback.MapReadyCallback;
import creator.CreatorProvider;
import deferred.DeferredAction;
import deferred.StartIntentListener;
import deferred.WrappedContext;
import delegate.MapDelegateHolder;
import errors.ErrorTexts;
import listener.DelegateCreatedListener;
import logging.LogHelper;
import mapapi.MapViewDelegate;
import maps.MapContainerView;
import maps.MapsSetup;
import text.StringConcat;

import com.google.android.gms.internal.firebase_auth_api.b2_2;
import com.google.android.gms.internal.firebase_auth_api.cf;
import com.google.android.gms.internal.firebase_auth_api.df;
import com.google.android.gms.internal.firebase_auth_api.h8_2;
import com.google.android.gms.internal.firebase_auth_api.j1_2;
import com.google.android.gms.internal.firebase_auth_api.l2_2;
import com.google.android.gms.internal.firebase_auth_api.q9_2;
import com.google.android.gms.internal.firebase_auth_api.v3_2;
import com.google.android.gms.internal.firebase_auth_api.w8_2;
import com.google.android.gms.internal.firebase_auth_api.we;
import com.google.android.gms.internal.firebase_auth_api.x1_2;
import com.google.android.gms.maps.GoogleMapOptions;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Loosely typed state shared by HTML script injection, keyset loading and map delegate setup.
 * Each field holds a different kind of value depending on which of these uses the instance serves.
 */
final public class w_2 {

    /**
     * In b, appended last only when non-null; in e, a list of MapReadyCallback handed to a new
     * delegate; in f, the resulting l2_2.
     */
    public Object h_2;
    public Object d;
    /**
     * First script segment in b, the MapDelegateHolder checked in e, and the preference key
     * (keysetName) in f.
     */
    public Object a_3;
    /**
     * A script segment in b, the DeferredAction queue in d and e, or the preference file name in
     * f, where null selects the default shared preferences.
     */
    public Object b;
    public Object c;
    public Object e;
    public Object f;
    public Object g;

	/**
	 * Every field starts null, so an instance built here matches one built with w_2(int).
	 */
	public w_2 () {
		this.d = null;
		this.a_3 = null;
		this.b = null;
		this.c = null;
		this.e = null;
		this.f = null;
		this.g = null;
	}

    /*
     * Adds a message and, when a resolution is available, a button that starts it
     * to the given container.
     */
    public static void c (MapContainerView container) {

		AvailabilityChecker connectionEngine = AvailabilityHolder.checker;
		Context context = container.getContext();

		// This one status picks the message, the button label and whether a resolution intent
		// exists.
		int status = connectionEngine.checkAvailability(context, AvailabilityChecker.requiredVersion);

		String errorDesc = ErrorTexts.getMessage(context, status);
		String errorActionBtn = ErrorTexts.getButtonLabel(context, status);

		LinearLayout layout = new LinearLayout(container.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The layout is attached before its children are added, and the children appear in the
		// order they are added.
		container.addView(layout);

		TextView buildInfo = new TextView(container.getContext());
		buildInfo.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buildInfo.setText(errorDesc);
		layout.addView(buildInfo);

		// When no resolution intent is returned, only the message is shown and no button is
		// created.
		Intent errorDialogIntent = connectionEngine.getResolutionIntent(status, context, null);
		if (errorDialogIntent != null) {
			Button actionButton = new Button(context);
			actionButton.setId(android.R.id.button1);
			actionButton.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			actionButton.setText(errorActionBtn);
			layout.addView(actionButton);

			actionButton.setOnClickListener(new StartIntentListener(context, errorDialogIntent));
		}

	}

    /* Parses a cleartext keyset and wraps a copy of it in a new handle. */
    public static l2_2 g(byte[] keysetBytes)
            throws IOException, GeneralSecurityException {
        ByteArrayInputStream is = new ByteArrayInputStream(keysetBytes);
        df keyset;
        try {
            // The finally block closes the stream even when parsing throws.
            keyset = df.u(is, x1_2.a);
        } finally {
            is.close();
        }
        keyset = q9_2.Q(keyset).g0();
        b2_2 builder = (b2_2) keyset.h(5);
        // The builder from keyset.h(5) is updated only when its a differs from the parsed keyset;
        // e() is called first when builder.b.r() is false, then b2_2.a copies keyset into
        // builder.b.
        if (!builder.a.equals(keyset)) {
            if (!builder.b.r()) {
                builder.e();
            }

            b2_2.a(builder.b, keyset);
        }

        cf builder2 = (cf) builder;

        // The same builder-and-14 construction is repeated in f and h.
        return new l2_2(builder2, 14);
    }

    /**
     * Returns null when nothing is stored under keysetName. A stored value that is not a String
     * (ClassCastException), or one that w8_2.x rejects (IllegalArgumentException), becomes a
     * CharConversionException naming the key.
     */
    public static byte[] j(Context ctx, String keysetName, String prefFileName) throws CharConversionException {
        if (keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        ctx = ctx.getApplicationContext();
        // A null prefFileName uses the default shared preferences; any other name opens a
        // MODE_PRIVATE file of that name.
        SharedPreferences prefs = prefFileName == null ? PreferenceManager.getDefaultSharedPreferences(ctx) :
                ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        try {
            String keysetValue = prefs.getString(keysetName, null);
            if (keysetValue == null) {
                return null;
            }
            return w8_2.x(keysetValue);
        } catch (ClassCastException | IllegalArgumentException ex) {
            throw new CharConversionException(StringConcat.concat("can't read keyset; the pref value ",
                    keysetName, " is not a valid hex string"));
        }
    }

    /**
     * Reads the whole stream as UTF-8 and inserts b()'s script once. If reading throws, the error
     * is logged and html stays empty, so neither tag matches and an empty stream is returned after
     * a second log line.
     */
    public ByteArrayInputStream a (InputStream inputStream) {
        String script = "<script type=\"text/javascript\">" + b() + "</script>";

        String html = "";
        try {
            char[] buffer = new char[1024];
            StringBuilder contents = new StringBuilder();
            Reader htmlReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            int n;
            // Reads in 1024-char chunks until read returns -1; appending only n chars keeps stale
            // buffer contents out.
            while ((n = htmlReader.read(buffer, 0, 1024)) >= 0) {
                contents.append(buffer, 0, n);
            }
            html = contents.toString();
        } catch (Exception e) {
            LogHelper.logError("Unable to process HTML asset file. This is a fatal error", e);
        }

        StringBuilder sb = new StringBuilder(html);
        // Only the exact lowercase "<head>" matches, so a head tag with attributes falls through
        // to the "</head>" branch.
        if (html.contains("<head>")) {
            // Adding 6, the length of "<head>", places the script right after the tag. For
            // "<html><head><title>", indexOf gives 6, so the insertion happens at 12, just before
            // "<title>".
            sb.insert(html.indexOf("<head>") + 6, "\n" + script + "\n");
            html = sb.toString();
        } else if (html.contains("</head>")) {
            sb.insert(html.indexOf("</head>"), "\n" + script + "\n");
            html = sb.toString();
        } else {
            LogHelper.logMessage(
                    "Unable to inject Capacitor, Plugins won't work"
            );
        }

        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }


    public String b () {

        // Order is a_3, g, b, c, d, f, e, separated by blank lines; string concatenation turns a
        // null field into the text "null", while h_2 is checked separately.
        String capacitorJS = (String)a_3 + "\n\n" + (String)g + "\n\n" + (String)b +
            "\n\n" + (String)c + "\n\n" + (String)d + "\n\n" +
            (String)f + "\n\n" + (String)e;
        
        final String pendingCallsStr = (String)h_2;
        if (pendingCallsStr != null) {
            capacitorJS += "\n\n" + pendingCallsStr;
        }

        return capacitorJS;
    }

    /*
     * Drops queued actions from the end of the queue as long as their rank is at least
     * the given level.
     */
	public void d(int maxTypes) {
		// Expects b to already hold a LinkedList. Ranks are kind 0 → 1, kind 1 → 4, any other kind
		// → 5. Example: queue kinds [1, 0, 2] with d(4): kind 2 has rank 5 ≥ 4 and is removed;
		// kind 0 has rank 1 < 4, so the loop stops and leaves [1, 0].
		while (!((LinkedList) b).isEmpty()) {
            int thisMethod = 0;
			switch (((DeferredAction)((LinkedList) b).getLast()).kind) {
            case 0:
                thisMethod = 1;
                break;
            case 1:
                thisMethod = 4;
                break;
            default:
                thisMethod = 5;
                break;
            }
			if (thisMethod >= maxTypes) {
				((LinkedList) b).removeLast();
			} else {
				break;
			}
		}
	}

    /*
     * Runs the action at once when the map delegate exists; otherwise queues it and
     * tries to create the delegate.
     */
	public void e(DeferredAction method) {
		// Check whether the map delegate is ready
		if (((MapDelegateHolder)a_3) != null) {
            // Just execute it immediately.
			method.apply();
			return;
		}

        // Create the pending list
		if ((LinkedList) b == null) {
			// The queue is created lazily, on the first action that has to wait.
			b = new LinkedList<DeferredAction>();
		}
		final LinkedList<DeferredAction> calls = (LinkedList) b;
		// The action is queued before any creation attempt, so it stays in b whether or not
		// creation succeeds.
		calls.add(method);
		// The delegate can only be created once a listener is set
		if ((f = (DelegateCreatedListener)c) == null) {
			return;
		}
		// A second check, after the listener copy, that no delegate exists yet.
		if (((MapDelegateHolder)a_3) != null) {
			return;
		}
		try {
			Context ctx = (Context)this.e;
			final DelegateCreatedListener listener = (DelegateCreatedListener)f;
			// Locking on the MapsSetup class keeps initialize calls from different instances from
			// overlapping.
			synchronized (MapsSetup.class) {
				MapsSetup.initialize(ctx, null, null);
			}
			MapViewDelegate iGmap = CreatorProvider.getCreator(ctx, null)
					.newMapViewDelegate(new WrappedContext(ctx), (GoogleMapOptions)g);
			// A null delegate returns quietly; queued actions and callbacks stay where they are.
			if (iGmap == null) {
				return;
			}
			// The new holder wraps the container held in d together with the created delegate.
			listener.onDelegateCreated(new MapDelegateHolder((MapContainerView)d, iGmap));
            // now hand the queued callbacks to the new delegate
            for (MapReadyCallback call : (ArrayList<MapReadyCallback>)h_2) {
                ((MapDelegateHolder)a_3).addCallback(call);
            }
            ((ArrayList<MapReadyCallback>)h_2).clear();
		} catch (RemoteException e) {
			// RemoteException is rethrown wrapped in t_2; ServicesUnavailableException is
			// swallowed, so the action remains queued.
			throw new t_2(e);
		} catch (ServicesUnavailableException e) { /* fall through */ }
	}

    /**
     * Locks the instance, then l2_2.f. It rejects a null a_3, reads the stored bytes with j(d,
     * a_3, b), and either builds a new value from f or loads the stored one. It always returns new
     * l2_2(this), with the result left in h_2.
     */
    public synchronized l2_2 f() throws IOException, GeneralSecurityException {

		if ((String)a_3 == null) {
			throw
				new IllegalArgumentException("keysetName cannot be null");
		}
		// check for default key template to bind to the keyset:
		j1_2 defaultKeyTemplate = (we)g;
		// f is built from the template in g only when f is still empty, so later calls reuse it.
		if (defaultKeyTemplate != null && ((l2_2)f) == null) {
			v3_2 template = w8_2.j(defaultKeyTemplate.c());
			f = new l2_2(template, 13);
		}

		synchronized (l2_2.f) {
			
			byte[] retrievedKeyset = j(((Context)d), (String)a_3, (String)b);
			if (retrievedKeyset == null) {
				if ((String)c != null) {
					// i() may return null when the keystore cannot be used; e then stays null and
					// the Y branch below is taken.
					e = i();
				}
				if (((l2_2)f) != null) {
					q9_2 writer = q9_2.O(((l2_2)f));
					q9_2 dataWriter = new q9_2(((Context)d), (String)a_3, (String)b);
					try {
						h8_2 asKey = (h8_2)e;
						// With a key, writer.X is given dataWriter, the key and empty associated
						// data; without one, dataWriter.Y receives writer.g0() directly.
						if (asKey != null) {
							writer.X(dataWriter, asKey, new byte[0]);
						} else {
							dataWriter.Y(writer.g0());
						}
					} catch (IOException e) {
						// An IOException from either write call is rethrown as a
						// GeneralSecurityException.
						throw new GeneralSecurityException(e);
					}
					df genKeyBlob = writer.g0();
					b2_2 boundData = (b2_2) genKeyBlob.h(5);
					if (!boundData.a.equals(genKeyBlob)) {
						if (!boundData.b.r()) {
							boundData.e();
						}
						b2_2.a(boundData.b, genKeyBlob);
					}
					cf keysetBuilder = (cf)boundData;
					h_2 = new l2_2(keysetBuilder, 14);
				} else {
					// Nothing stored and no template-built f leaves nothing to return, so this
					// throws.
					throw
						new GeneralSecurityException("cannot read or generate keyset");
				}
			} else if ((String)c != null) {
				// Stored bytes go through h when a key name is set in c, and straight to g
				// otherwise.
				h_2 = h(retrievedKeyset);
			} else {
				h_2 = g(retrievedKeyset);
			}
			return new l2_2(this);
		}
    }

    /**
     * Loads the key named by c into e. If that throws, it warns and returns g(keysetBytes),
     * rethrowing the key error only when g throws IOException; a GeneralSecurityException from g
     * propagates itself. A failure while decoding with the key also falls back to g.
     */
    public l2_2 h (byte[] keysetBytes)
            throws IOException, GeneralSecurityException {
        /* Try to load the master key. */
        try {
			e = w8_2.k((String)c);
		} catch (GeneralSecurityException ex) {
            /* Fall back to reading the keyset as cleartext. */
            try {
                l2_2 kh = g(keysetBytes);
                Object lock = l2_2.f;
                Log.w("l2", "cannot use Android Keystore, it'll be disabled", ex);
                return kh;
            } catch (IOException ex2) {
                /* Both attempts have failed. */
                throw ex;
            }
		} catch (ProviderException ex) {
            /* Fall back to reading the keyset as cleartext. */
            try {
                l2_2 kh = g(keysetBytes);
                Object lock = l2_2.f;
                Log.w("l2", "cannot use Android Keystore, it'll be disabled", ex);
                return kh;
            } catch (IOException ex2) {
                /* Both attempts have failed. */
                throw ex;
            }
        }

        try {
			// Empty associated data, matching the new byte[0] passed to X in f.
			byte[] associatedData = new byte[0];
			ByteArrayInputStream input = new ByteArrayInputStream(keysetBytes);
			df keyset = q9_2.P(new l2_2(input, 12), (h8_2)e, associatedData).g0();
			b2_2 builtKeySet = (b2_2) keyset.h(5);
			if (!builtKeySet.a.equals(keyset)) {
				if (!builtKeySet.b.r()) {
					builtKeySet.e();
				}
				b2_2.a(builtKeySet.b, keyset);
			}
			cf keysetHandle = (cf)builtKeySet;
			return new l2_2(keysetHandle, 14);
		} catch (IOException | GeneralSecurityException ex) {
            /* Keyset is probably stored in cleartext. */
            try {
                return g(keysetBytes);
            } catch (IOException ex2) {
                /* Both attempts have failed. */
                throw ex;
            }
        }
    }


    /**
     * Returns null with a warning when w8_2.H throws. Otherwise it loads the key with w8_2.k. If
     * loading fails and H returned false, it throws KeyStoreException naming c; if H returned
     * true, it warns and returns null instead.
     */
    public h8_2 i() throws KeyStoreException {
        /* First, check if Android Keystore is usable. */
		Object lock = l2_2.f;
		boolean keyGenerated;
		try {
			keyGenerated = w8_2.H((String)c);
		} catch (GeneralSecurityException ex) {
			Object sameLock = l2_2.f;
			Log.w("l2", "cannot use Android Keystore, it'll be disabled", ex);
			return null;
		} catch (ProviderException ex) {
			Object sameLock = l2_2.f;
			Log.w("l2", "cannot use Android Keystore, it'll be disabled", ex);
			return null;
		}

		/* Load the master key. */
		try {
			return w8_2.k((String)c);
		} catch (GeneralSecurityException ex) {
			// keyGenerated false means the key already existed, so a load failure is reported
			// rather than hidden.
			if (!keyGenerated) {
				throw new KeyStoreException(StringConcat.concat("the master key ", (String)c, " exists but is unusable"), ex);
			}
			Object sameLock = l2_2.f;
			Log.w("l2", "cannot use Android Keystore, it'll be disabled", ex);
			return null;
		} catch (ProviderException ex) {
			if (!keyGenerated) {
				throw new KeyStoreException(StringConcat.concat("the master key ", (String)c, " exists but is unusable"), ex);
			}
			Object sameLock = l2_2.f;
			Log.w("l2", "cannot use Android Keystore, it'll be disabled", ex);
			return null;
		}
    }

    // Leaves every field unset.
    public w_2 (int i) {}

}
