/*
 * Supplies Java Sound, through the MixerProvider service, with one mixer whose lines are dynamic
 * proxies: getMixerInfo names it, and getMixer builds a proxy Mixer that reports only Clip lines
 * as supported and hands out Clip proxies. Every proxy call is answered from its method name and
 * return type alone. A Clip's open, start, stop and close are appended to the shared log, which
 * tests read to see what the player did.
 */
package com.pellanex.xbrowser;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * This machine has no sound card, so Java Sound gives MicroEmulator's MMAPI Player no line. This
 * one (registered in META-INF/services) gives it Clip lines that play nothing and log what they
 * are asked to do ("open <frames>", "start", "stop", "close").
 */
public class SilentSoundCard extends MixerProvider {

	/**
	 * Synchronized so adds from player threads and the tests' reads go through one lock.
	 */
	static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * An anonymous subclass because Mixer.Info's constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info("silent", "test", "a sound card that plays nothing", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// info is not checked; every call builds a new Mixer proxy.
		return (Mixer) line(Mixer.class);
	}

	static Object line(final Class<?> type) {
		// type chooses the interface the proxy implements; only Clip proxies log.
		return Proxy.newProxyInstance(SilentSoundCard.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String name = m.getName();
				if (name.equals("getMixerInfo"))
					return INFO;
				if (name.equals("isLineSupported"))
					return ((Line.Info) args[0]).getLineClass() == Clip.class;
				if (name.equals("getLine"))
					return line(Clip.class);
				// Only the no-argument getSourceLineInfo lists a Clip line; the overload taking a
				// Line.Info falls through to the empty array below.
				if (name.equals("getSourceLineInfo") && args == null)
					return new Line.Info[] { new Line.Info(Clip.class) };
				// Identity equals and hashCode keep each proxy equal only to itself.
				if (name.equals("equals"))
					return proxy == args[0];
				if (name.equals("hashCode"))
					return System.identityHashCode(proxy);
				if (type == Clip.class && name.matches("open|start|stop|close"))
					log.add(name + (name.equals("open") ? " " + ((javax.sound.sampled.AudioInputStream) args[0]).getFrameLength() : ""));
				// Any other call gets a neutral value by return type: false, -1, 0, an empty
				// array, or null for void and object returns.
				Class<?> r = m.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return -1; // AudioSystem.NOT_SPECIFIED
				if (r == long.class)
					return 0L;
				if (r == float.class)
					return 0f;
				return r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
			}
		});
	}
}
