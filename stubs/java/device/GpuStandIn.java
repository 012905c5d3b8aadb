package device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the phone's GPU (there is none here): a GL10 whose glReadPixels reads a frame of
 * one solid colour into the buffer, as RGBA bytes. The renderer calls nothing else on it.
 */
public class GpuStandIn {

	public static GL10 create(final int red, final int green, final int blue) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("glReadPixels")) {
							int count = (Integer) args[2] * (Integer) args[3];
							ByteBuffer pixels = (ByteBuffer) args[6];
							for (int i = 0; i < count; i++) {
								pixels.put((byte) red).put((byte) green).put((byte) blue).put((byte) 255);
							}
							pixels.rewind();
						}
						// Every other GL call does nothing and returns null, while a real GL10
						// draws.
						return null;
					}
				});
	}
}
