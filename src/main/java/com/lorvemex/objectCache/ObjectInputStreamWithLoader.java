package com.lorvemex.objectCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Resolves each class through the given class loader, falling back to the default resolution when
 * the loader is null or does not know the class.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream {

	private ClassLoader loader = null;

	public ObjectInputStreamWithLoader(InputStream in,ClassLoader loader) throws IOException {
		super(in);
		this.loader = loader;
	}

	/**
	 * initialize=false keeps static initializers from running while the stream is being read.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if(loader!=null) {
			try {
				// Class.forName also takes array names, which loader.loadClass does not.
				return(Class.forName(desc.getName(),false,loader));
			}
			catch(ClassNotFoundException e) {
				// Not known to the loader, so the default resolution below is tried.
			}
		}
		// This is reached when there is no loader or the loader did not know the class. Any
		// failure here goes to the caller.
		return(super.resolveClass(desc));
	}
}
