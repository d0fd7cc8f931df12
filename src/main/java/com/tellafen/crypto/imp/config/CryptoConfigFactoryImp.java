/*
 * Builds a CryptoConfig from an XML document with a version attribute on its root and one
 * providers element. Each child of that element becomes a provider configuration, chosen by its
 * type attribute. The createFromAssistor variants obtain the stream from Assistor. The listener
 * variant routes a missing configuration, a parse failure or a failed version check to listener
 * callbacks. Their returned action either aborts, pauses with PendingException, or retries once
 * without listener or checker.
 */
package com.tellafen.crypto.imp.config;

import android.content.Context;

import com.tellafen.crypto.Assistor;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.lmblue.ProviderConfigLmblue;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;
import com.tellafen.crypto.imp.lmotg.ProviderConfigLmotg;
import com.tellafen.crypto.imp.lmtf.ProviderConfigLmtf;
import com.tellafen.crypto.imp.pkcs11.ProviderConfigPkcs11;
import com.tellafen.crypto.imp.sansec.ProviderConfigSanSec;
import com.tellafen.crypto.imp.securecore.ProviderConfigSecureCore;
import com.tellafen.crypto.imp.zfnzsim.ProviderConfigZfnzsim;
import com.tellafen.crypto.imp.zfsim.ProviderConfigZfsim;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CryptoConfigFactoryImp extends CryptoConfigFactory {

	/**
	 * Set at the start of each create call and read by createProviderConfig for the "file" type,
	 * so it must be assigned before the provider loop runs.
	 */
	private Context mContext;

    public CryptoConfig create(Context context,InputStream in) throws CryptoConfigException {
        this.mContext = context;
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        CryptoConfig config = new CryptoConfigImp();
        
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities resolve to empty content
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Any failure from here on, including an unknown provider type, is caught below and
            // rethrown as a new CryptoConfigException that carries only the original message.
            Document doc = builder.parse(in);
            Element root = doc.getDocumentElement();
            
            // version attribute
            String v = ConfigUtil.getAttribute(root, "version");
            Version version = Version.parse(v);

            // providers
            NodeList nodes = root.getElementsByTagName("providers");
            if (nodes == null) { // no providers node
                CryptoConfigException e = new CryptoConfigException();
                e.setDetailMessage("miss providers node");
                throw e;
            }
            if (nodes.getLength() != 1) { // exactly one providers node expected
                CryptoConfigException e = new CryptoConfigException();
                e.setDetailMessage("too many providers node");
                throw e;
            }
            Element providers = (Element) nodes.item(0);
            List<ProviderConfig> providerConfigs = new ArrayList<ProviderConfig>();
            // Only direct child elements of providers are turned into configurations, and list
            // order follows document order.
            List<Element> providerEls = ConfigUtil.childElements(providers);
            for (int i = 0; i < providerEls.size(); i++) {
                Element el = providerEls.get(i);
                providerConfigs.add(createProviderConfig(el));
            }
            config.setProviderConfigs(providerConfigs);
            // Version is stored only after every provider parsed, so a failed parse leaves no
            // partly filled config returned.
            config.setVersion(version);           
        } catch (Exception ex) {
            CryptoConfigException e = new CryptoConfigException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }finally {
            try {
                // The input stream is closed on success and on failure alike; an error from close
                // is ignored.
                in.close();
            } catch (IOException ex) {
            }
        }
        
        return config;
    }

    private ProviderConfig createProviderConfig(Element el) throws CryptoConfigException {
        // Matching lowercases the attribute first, so "PKCS11" and "pkcs11" select the same
        // branch.
        String type = ConfigUtil.getAttribute(el, "type");
        if (type.toLowerCase().equals("file")) {
            // Only the file type needs the Android context kept from create.
            return ProviderConfigFile.create(el,mContext);
        } else if (type.toLowerCase().equals("pkcs11")) {
            return ProviderConfigPkcs11.create(el);
        } else if (type.toLowerCase().equals("lmkj")) {
            return ProviderConfigLmkj.create(el);
        } else if (type.toLowerCase().equals("lmtf")) {
            return ProviderConfigLmtf.create(el);
        } else if (type.toLowerCase().equals("lmblue")) {
            return ProviderConfigLmblue.create(el);
        } else if (type.toLowerCase().equals("lmotg")) {
            return ProviderConfigLmotg.create(el);
        } else if (type.toLowerCase().equals("zfsim")) {
            return ProviderConfigZfsim.create(el);
        } else if (type.toLowerCase().equals("zfnzsim")) {
            return ProviderConfigZfnzsim.create(el);
        } else if (type.toLowerCase().equals("securecore")) {
            return ProviderConfigSecureCore.create(el);
        } else if (type.toLowerCase().equals("sansec")) {
            return ProviderConfigSanSec.create(el);
        } else {
            CryptoConfigException e = new CryptoConfigException();
            e.setDetailMessage("illegal type attribute");
            throw e;
        }
    }

	/**
	 * 通过客户端服务配置文件创建
	 * 
	 * @return 返回该服务配置文件创建的服务配置对象
	 * @throws CryptoConfigException 该服务配置文件不存在或有错误
	 */
	public CryptoConfig createFromAssistor(Context context)
			throws CryptoConfigException {

		try {
			// Errors from fetching the stream and from parsing both surface as a
			// CryptoConfigException with the original message.
			return create(context,Assistor.getCryptoConfig(context));
		} catch (Exception ex) {
			CryptoConfigException e = new CryptoConfigException();
			e.setDetailMessage(ex.getMessage());
			throw e;
		}

	}

	/**
	 * 通过客户端服务配置文件创建，可通过CryptoConfigListener监听处理回调
	 * 
	 * @param listener
	 *            监听器，可空
	 * @return 返回创建的服务配置对象
	 * @throws VersionCheckException
	 *             有版本检测项且检测未通过
	 * @throws PendingException
	 *             通过listener控制流程暂停
	 * @throws CryptoConfigException
	 *             该服务配置文件不存在或有错误
	 */
	public CryptoConfig createFromAssistor(Context context,
			CryptoConfigListener listener,VersionChecker checker)
			throws CryptoConfigException, VersionCheckException, PendingException {

		CryptoConfig ret = null;
		InputStream in = null;
		try {
			in = Assistor.getCryptoConfig(context);
		} catch (Exception ex) {
			if (listener == null) {
				CryptoConfigException e = new CryptoConfigException();
				e.setDetailMessage(ex.getMessage());
				throw e;
			}

			// Action 0 aborts, 2 pauses for an application update, and any other value retries
			// with no listener and no checker. A second failure therefore throws directly, without
			// a callback.
			int action = listener.onNotFoundConfig(context);
			if (action == 0) {
				CryptoConfigException configEx = new CryptoConfigException();
				configEx.setDetailMessage(ex.getMessage());
				throw configEx;
			}
			if (action == 2) {
				throw new PendingException("更新应用程序");
			}
			return createFromAssistor(context, null,null);
		}

		try {
			// Only CryptoConfigException is handled here; create wraps all its failures in that
			// type.
			ret = create(context,in);
		} catch (CryptoConfigException ex) {
			if (listener == null) {
				throw ex;
			}

			int action = listener.onConfigParseError(context);
			if (action == 0) {
				CryptoConfigException e = new CryptoConfigException();
				e.setDetailMessage(ex.getMessage());
				throw e;
			}
			if (action == 2) {
				throw new PendingException("更新应用程序");
			}
			// The retry passes a null checker, so a configuration loaded this way skips the
			// version check.
			return createFromAssistor(context, null,null);
		}

		if (checker != null) {
			// The top-level version is checked first, then each provider configuration in order,
			// stopping at the first one that fails.
			boolean isOk = checker.checkVersion(ret.getVersion());
			if( isOk ) {
				List<ProviderConfig> pc = ret.getProviderConfigs();
				for( Iterator<ProviderConfig> iter = pc.iterator(); iter.hasNext(); ) {
					if( !( isOk = checker.checkProviderVersion(iter.next()) ))
						break;
				}
			}
			if (!isOk) {
				if (listener == null) {
					throw new VersionCheckException();
				}

				int action = listener.onVersionCheckFailed(context);
				if (action == 0) {
					throw new VersionCheckException();
				}
				if (action == 2) {
					throw new PendingException("正在更新应用程序");
				}
				// Same action codes as the earlier callbacks; a retry here rereads and reparses
				// the configuration without checking versions.
				return createFromAssistor(context, null,null);
			}
		}

		return ret;

	}
}
