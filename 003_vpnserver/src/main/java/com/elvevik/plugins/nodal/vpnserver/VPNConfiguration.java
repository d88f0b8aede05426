/*
 * Singleton settings entity for the VPN server, grouped into appearance, performance and hidden
 * network fields. Appearance is the only view declared in ObjectViews; the other view names are
 * used as field view keys. Values are plain bean properties with no logic beyond their defaults.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

import java.util.Collection;

/**
 * SINGLETON type means one stored instance holds these settings, and it shows up as a
 * configuration item.
 */
@ObjectDefinition(bundle =  VPNConfiguration.RESOURCE_KEY, resourceKey = VPNConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViews(
	value = { 
		@ObjectViewDefinition(value = VPNConfiguration.APPEARANCE_VIEW, bundle = VPNConfiguration.RESOURCE_KEY)
	}
  )
@ConfigurationItem(icon = "fa-laptop-mobile")
@GenerateEventTemplates
public class VPNConfiguration extends SingletonUUIDEntity {
    
	private static final long serialVersionUID = -7608027441233694463L;
	public final static String RESOURCE_KEY = "vpnConfiguration";
	public final static String APPEARANCE_VIEW = "vpnAppearance";
	public final static String PERFORMANCE_VIEW = "vpnPerformance";
	public final static String NETWORK_VIEW = "vpnNetwork";
	
	


    /*
     * Appearance
     */
    

    @ObjectField(type = FieldType.TEXT, view = APPEARANCE_VIEW, renderer = FieldRenderer.COLOR_CHOOSER, weight = 0)
    private String clientAccent;
    
    // Like clientAccent, a text colour picked through the colour chooser; clientAccent comes first
    // by weight 0.
    @ObjectField(type = FieldType.TEXT, view = APPEARANCE_VIEW, renderer = FieldRenderer.COLOR_CHOOSER, weight = 10)
    private String clientForeground;
    
    
    /*
     * Performance 
     */
    
    @ObjectField(type = FieldType.LONG, defaultValue = "100", view = PERFORMANCE_VIEW, weight = 0)
    private long uploadMbytesPerSec;

    // The form default is 100, but a new instance built in code holds 0 because the Java field has
    // no initializer, and the same holds for the upload field.
    @ObjectField(type = FieldType.LONG, defaultValue = "100", view = PERFORMANCE_VIEW, weight = 0)
    private long downloadMbytesPerSec;

    /*
     * Network
     */
    
    public enum VPNMode {
    	/**
    	 * VPNProduct.resolveMode falls back to the first mode a product lists, and the menu and
    	 * page extenders hide node-agent UI under ON_PREM.
    	 */
    	ON_PREM, HYBRID, CLOUD 
    }
    
    // Hidden from the form and true by default, both in the form and on the Java field.
    @ObjectField(type = FieldType.BOOL, defaultValue = "true",hidden = true) 
    private boolean allServerLANInterfaces = true;
    
    // Hidden from the form; the getter hands back the stored collection, which is null until set.
    @ObjectField(type = FieldType.TEXT, hidden = true)
    private Collection<String> serverLANInterfaces; 


    @ObjectField(type = FieldType.TEXT, hidden = true)
    private String gatewayInterface;
    
    @ObjectField(type = FieldType.TEXT, hidden = true)
    private String gatewayAddress;


    // Hidden text field with its own getter and setter; nothing in this class reads it.
    @ObjectField(type = FieldType.TEXT, hidden = true)
	private String lastWebIp;

    
	public String getLastWebIp() {
		return lastWebIp;
	}

	public void setLastWebIp(String lastWebIp) {
		this.lastWebIp = lastWebIp;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}


	/**
	 * Get the interface that is used for the *external network*
	 * 
	 * @return gateway interface
	 */
	public String getGatewayInterface() {
		return gatewayInterface;
	}

	public void setGatewayInterface(String gatewayInterface) {
		this.gatewayInterface = gatewayInterface;
	}

	/**
	 * Get the address of the *external* interface address. NAT will be applied to the server to bridge the tunnel and this external network
	 * @return gateway address
	 */
	public String getGatewayAddress() {
		return gatewayAddress;
	}

	public void setGatewayAddress(String gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
	}

	// Returns the boxed form of a primitive field, so the result is never null.
	public Boolean isAllServerLANInterfaces() {
    	return allServerLANInterfaces;
    }

	public void setAllServerLANInterfaces(boolean allServerLANInterfaces) {
    	this.allServerLANInterfaces = allServerLANInterfaces;
    }


	public Collection<String> getServerLANInterfaces() {
		return serverLANInterfaces;
	}

	public void setServerLANInterfaces(Collection<String> serverLANInterfaces) {
		this.serverLANInterfaces = serverLANInterfaces;
	}

	public long getUploadMbytesPerSec() {
		return uploadMbytesPerSec;
	}

	public void setUploadMbytesPerSec(long uploadMbytesPerSec) {
		this.uploadMbytesPerSec = uploadMbytesPerSec;
	}

	public long getDownloadMbytesPerSec() {
		return downloadMbytesPerSec;
	}

	public void setDownloadMbytesPerSec(long downloadMbytesPerSec) {
		this.downloadMbytesPerSec = downloadMbytesPerSec;
	}

	public String getClientAccent() {
    	return clientAccent;
    }

	public void setClientAccent(String clientAccent) {
    	this.clientAccent = clientAccent;
    }

	public String getClientForeground() {
    	return clientForeground;
    }

	public void setClientForeground(String clientForeground) {
    	this.clientForeground = clientForeground;
    }

	
}
