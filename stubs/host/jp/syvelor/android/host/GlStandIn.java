/*
 * Stand-in for the device's GL renderer: these machines have no GPU, so this object answers
 * every GL10/GL11/GL11Ext call the way a driver that draws nowhere would. glGenTextures hands out
 * fresh ids, glGetString and glGetError give plain answers, every other call does nothing and
 * returns zero.
 */
package jp.syvelor.android.host;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class GlStandIn {
	private GlStandIn() {
	}

	/** A new GL object; its texture ids start at 1. */
	public static GL10 create() {
		AtomicInteger nextTexture = new AtomicInteger(1);
		return (GL10) Proxy.newProxyInstance(GlStandIn.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "glGenTextures":
						int[] ids = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++) {
							ids[(Integer) args[2] + i] = nextTexture.getAndIncrement();
						}
						return null;
					case "glGetString":
						return "host stand-in";
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "GlStandIn";
					}
					Class<?> type = method.getReturnType();
					return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
				});
	}
}
