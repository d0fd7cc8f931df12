/*
 * Abstract factory for the library's service objects, with a concrete class found at run time.
 * getInstance tries three class loaders in turn: the loader of this class, a DexClassLoader over a
 * jar copied from the app assets into the files directory, and the loader from
 * Assistor.getClassLoader. The loaded class is instantiated by reflection and kept in a static
 * field that every later call returns, whatever Context it is given. The Creator helpers of
 * Digest, MessageBox and Progress all start here.
 */
package com.tellafen.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ObjectFactory {
    
    /**
     * Stays null until creation succeeds, so after a failed getInstance the next call repeats
     * every loading step.
     */
    private static ObjectFactory factory;
    
    public abstract ProviderManager createProviderManager();
    public abstract Cert createCert();
    public abstract Digest createDigest();
    public abstract Login createLogin();
    public abstract CertSelect createCertSelect();
    public abstract DeviceSelect createDeiveSelect();
    public abstract MessageBox createMessageBox();
    public abstract Progress createProgress();
	public abstract CryptoConfigFactory createCryptoConfigFactory();
    
    @SuppressLint("NewApi")
	public static ObjectFactory getInstance(Context context) throws ObjectCreateException, InitAssistorException {
    	
    	if(factory == null) {
	        synchronized(ObjectFactory.class) {
	        	Class<?> cls = null;
	        	try {
					cls = ObjectFactory.class.getClassLoader().loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
					LogUtil.debug(ObjectFactory.class.toString(), "load class from local success:com.tellafen.crypto.imp.ObjectFactoryImp");
	        	} catch(Exception e) {
	        		DexClassLoader clsLoader;
	        		try {
	    				String dexDir = context.getFilesDir() + "/app_crypto";
						File file = new File(dexDir);
						if(!file.exists()) {
							file.mkdirs();
						}
	        			
	        			File cryptoImpDex = new File(dexDir + "/cryptoImpDex.jar");
	    				// The jar is copied from assets only when it is missing, so an existing
	    				// copy is reused as is. A copy error is only printed, and loading
	    				// continues; if loading then fails, control passes to the Assistor loader.
	    				if(!cryptoImpDex.exists()) {
	    					InputStream in = null;
	    					OutputStream out = null;
	    					
	    					try {
		    					in= context.getAssets().open("cryptoImpDex.jar");
		    					out = new FileOutputStream(cryptoImpDex);
		    					byte[] buf = new byte[1024];
		    					int nread;
		    					while((nread = in.read(buf)) > 0) {
		    						out.write(buf, 0, nread);
		    					}
		    					
		    					LogUtil.debug(ObjectFactory.class.toString(), "copy cryptoImpDex.jar file success...");
	    					}catch(Exception e2) {
	    						e2.printStackTrace();
	    					}finally {
	    						if(in != null) {
	    							try {
	    								in.close();
	    							}catch(Exception e2){}
	    						}

	    						if(out != null) {
	    							try {
	    								out.close();
	    							}catch(Exception e2){}
	    						}
	    					}
	    				}
						// The arguments are the jar, the same directory for optimized output, no
						// native library path, and this class's loader as parent. With that
						// parent, ObjectFactory resolves to the class already loaded, so the cast
						// below succeeds.
						clsLoader = new DexClassLoader (
								context.getFilesDir() + "/app_crypto/cryptoImpDex.jar",
								context.getFilesDir() + "/app_crypto",
								null,
								ObjectFactory.class.getClassLoader());
						cls = clsLoader.loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
						LogUtil.debug(ObjectFactory.class.toString(), "load class from local dex file success:com.tellafen.crypto.imp.ObjectFactoryImp");
	        		}catch(Exception e2) {
	        			try {
							// Only ClassNotFoundException is turned into ObjectCreateException
							// here; any other exception from this call is not caught in this
							// method.
							cls = Assistor.getClassLoader(context).loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
							LogUtil.debug(ObjectFactory.class.toString(), "load class from assistor success:com.tellafen.crypto.imp.ObjectFactoryImp");
	        			} catch(ClassNotFoundException e3) {
	        				LogUtil.error(ObjectFactory.class.toString(),
	        						"load class from assistor failed:com.tellafen.crypto.imp.ObjectFactoryImp", e);
	        				throw new ObjectCreateException(e3);
	        			}
	        		}
	        	}
	        	
	        	
	            try {
	                // Class.newInstance needs an accessible no-argument constructor; any failure
	                // leaves factory null and is rethrown as ObjectCreateException.
	                factory = (ObjectFactory)cls.newInstance();
	            } catch(Exception e) {
	            	LogUtil.error(ObjectFactory.class.toString(), "create objectFactory object failed", e);
	                throw new ObjectCreateException(e);
	            }
	        }
    	}

        return factory;
    }
}
