/*
 * Instantiates one provider for each stored provider configuration by matching the configuration's
 * runtime class to its provider constructor. Configurations that match no branch are skipped
 * without error, so the returned list can be shorter than the configuration list, or empty.
 * Provider order follows configuration order.
 */
package com.tellafen.crypto.imp.config;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.lmblue.ProviderConfigLmblue;
import com.tellafen.crypto.imp.lmblue.ProviderLmblue;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;
import com.tellafen.crypto.imp.lmkj.ProviderLmkj;
import com.tellafen.crypto.imp.lmotg.ProviderConfigLmotg;
import com.tellafen.crypto.imp.lmotg.ProviderLmotg;
import com.tellafen.crypto.imp.lmtf.ProviderConfigLmtf;
import com.tellafen.crypto.imp.lmtf.ProviderLmtf;
import com.tellafen.crypto.imp.pkcs11.ProviderConfigPkcs11;
import com.tellafen.crypto.imp.pkcs11.ProviderPkcs11;
import com.tellafen.crypto.imp.sansec.ProviderConfigSanSec;
import com.tellafen.crypto.imp.sansec.ProviderSanSec;
import com.tellafen.crypto.imp.securecore.ProviderConfigSecureCore;
import com.tellafen.crypto.imp.securecore.ProviderSecureCore;
import com.tellafen.crypto.imp.zfnzsim.ProviderConfigZfnzsim;
import com.tellafen.crypto.imp.zfnzsim.ProviderZfnzsim;
import com.tellafen.crypto.imp.zfsim.ProviderConfigZfsim;
import com.tellafen.crypto.imp.zfsim.ProviderZfsim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CryptoConfigImp extends CryptoConfig {	
	public List<Provider> createProviders() {
	    
		List<Provider> list = new ArrayList<Provider>();
		List<ProviderConfig> pcs = getProviderConfigs();
		
		for(Iterator<ProviderConfig> iter = pcs.iterator(); iter.hasNext(); ) {
		    
		    ProviderConfig pc = iter.next();
		    // Stays null when no instanceof test below matches, which is how unmatched
		    // configurations are dropped.
		    ProviderBase p = null;
		    
		    if( pc instanceof ProviderConfigFile ) {
		        p = new ProviderFile((ProviderConfigFile)pc);
		    }
		    else if( pc instanceof ProviderConfigPkcs11 ) {
		        p = new ProviderPkcs11((ProviderConfigPkcs11)pc);
		    }
		    else if( pc instanceof ProviderConfigLmblue ) {
		    	p = new ProviderLmblue((ProviderConfigLmblue)pc);
		    }
		    else if( pc instanceof ProviderConfigLmtf ) {
		    	p = new ProviderLmtf((ProviderConfigLmtf)pc);
		    }
		    else if( pc instanceof ProviderConfigLmotg ) {
		    	p = new ProviderLmotg((ProviderConfigLmotg)pc);
		    }
		    else if( pc instanceof ProviderConfigLmkj ) {
		        p = new ProviderLmkj((ProviderConfigLmkj)pc);
		    }
		    else if( pc instanceof ProviderConfigZfsim ) {
		        p = new ProviderZfsim((ProviderConfigZfsim)pc);
		    }
		    else if( pc instanceof ProviderConfigZfnzsim ) {
		        p = new ProviderZfnzsim((ProviderConfigZfnzsim)pc);
		    }
		    else if( pc instanceof ProviderConfigSecureCore ) {
		    	p = new ProviderSecureCore((ProviderConfigSecureCore)pc);
		    }
		    else if( pc instanceof ProviderConfigSanSec ) {
		    	p = new ProviderSanSec((ProviderConfigSanSec)pc);
		    }

		    // Skipping instead of throwing lets the remaining configurations still produce
		    // providers.
		    if( p != null ) 
		        list.add(p);
		}
		
		return list;
	}	
}
