/*
 * Persistent record of one device that connects through a network client, holding its OS, name,
 * assigned address, keys and agent details, with annotations that drive its read-only table, view,
 * row action and menu entry. The ClientIdentifier constructor fills the identity fields and uses
 * the instance as the UUID, leaving the address, user and other fields to be set later. A device
 * counts as valid once it has an IP address and as authorized while its public key is non-blank,
 * and deauthorize blanks both keys. The pre/post up/down accessors split the client's script for
 * the device's OS into lines.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Devices cannot be created or edited through the generic UI; the five dynamic columns are
 * rendered by NetworkDeviceService, and the default row action opens the status page for the
 * device's UUID.
 */
@ObjectDefinition(
    resourceKey = NetworkDevice.RESOURCE_KEY,
    creatable = false,
    updatable = false,
    defaultColumn = "deviceName"
)
@TableView(
    defaultColumns = { "connected", "deviceName", "ipAddress", "remoteIp", "user.username", "client", "client.network"},
    otherColumns = {
        @DynamicColumn(
                resourceKey = "connected",
                service = NetworkDeviceService.class
        ),
        @DynamicColumn(
                resourceKey = "remoteIp",
                service = NetworkDeviceService.class
        ),
        @DynamicColumn(
                resourceKey = "user.username",
                service = NetworkDeviceService.class
        ),
        @DynamicColumn(
                resourceKey = "client",
                service = NetworkDeviceService.class
        ),
        @DynamicColumn(
                resourceKey = "client.network",
                service = NetworkDeviceService.class
        ),
    },
    multipleDelete = true
)
@ObjectViewDefinition(
    value = NetworkDevice.VIEW_DEVICE,
    weight = 100
)
@ObjectServiceBean(
        bean = NetworkDeviceService.class
)
@TableAction(
        bundle = NetworkDevice.RESOURCE_KEY,
        resourceKey = "status",
        target = TableAction.Target.ROW,
        icon = "fa-gauge",
        defaultAction = true,
        url = "/app/ui/vpn-status/{uuid}"
)
@GenerateEventTemplates
@PageMenu(
        feature = "networks",
        parent = "21e4615c-82ac-4b85-abf7-81640df4645c",
        icon = "fa-laptop-mobile",
        weight = 999,
        withPermission = "networkDevices.read"
)
public class NetworkDevice extends AbstractUUIDEntity {

	private static final long serialVersionUID = 739860922608002319L;

	// Serves as both the bundle and the resource key in the annotations, the row action and
	// getResourceKey.
	public static final String RESOURCE_KEY = "networkDevices";
    public static final String VIEW_DEVICE = "deviceView";
    public static final String VIEW_ADVANCED = "advancedView";

    @ObjectField(
            type = FieldType.ENUM,
            readOnly = true,
            view = VIEW_DEVICE,
            searchable = true
    )
    private OperatingSystem os;

    @ObjectField(
            type = FieldType.TEXT,
            readOnly = true,
            view = VIEW_DEVICE,
            searchable = true
    )
    private String ipAddress;

    @ObjectField(
            type = FieldType.TEXT,
            readOnly = true,
            view = VIEW_DEVICE,
            searchable = true
    )
    private String localMacAddress;

    @ObjectField(
            type = FieldType.TEXT,
            readOnly = true,
            view = VIEW_DEVICE,
            searchable = true
    )
    private String deviceName;

    @ObjectField(
            type = FieldType.OBJECT_REFERENCE,
            view = VIEW_DEVICE,
            references = "users",
            readOnly = true,
            searchable = true
    )
    private User user;

    @ObjectField(
            type = FieldType.OBJECT_REFERENCE,
            references = "networkClients",
            readOnly = true,
            searchable = true
    )
    private NetworkClient client;

    // Hidden password-type field whose getter is also left out of JSON output by @JsonIgnore.
    @ObjectField(
            type = FieldType.PASSWORD,
            readOnly = true,
            hidden = true
    )
    protected String privateKey;

    // isAuthorized tests only this value, and deauthorize sets it to an empty string.
    @ObjectField(
            type = FieldType.TEXT,
            readOnly = true
    )
    protected String publicKey;

    @ObjectField(
            type = FieldType.BOOL,
            view = VIEW_DEVICE,
            readOnly = true
    )
    private boolean used;

    @ObjectField(
            type = FieldType.TEXT,
            readOnly = true,
            hidden = true
    )
    protected String serial;

    // A primitive int, so it reads 0 until setAgentPort is called.
    @ObjectField(
            type = FieldType.INTEGER,
            readOnly = true,
            hidden = true
    )
    protected int agentPort;

    public NetworkDevice() {
    }

    // The instance string becomes the entity UUID, while ipAddress stays null, so isValid returns
    // false until setIpAddress supplies a non-blank address.
    public NetworkDevice(ClientIdentifier identifier) {
        os = identifier.os();
        deviceName = identifier.name();
        this.client = identifier.client();
        setUuid(identifier.instance());
        this.publicKey = identifier.pubkey();
    }

    public String getLocalMacAddress() {
        return localMacAddress;
    }

    public void setLocalMacAddress(String localMacAddress) {
        this.localMacAddress = localMacAddress;
    }

    public int getAgentPort() {
        return agentPort;
    }

    public void setAgentPort(int agentPort) {
        this.agentPort = agentPort;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    @JsonIgnore
    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public OperatingSystem getOs() {
        return os;
    }

    public void setOs(OperatingSystem os) {
        this.os = os;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public NetworkClient getClient() {
        return client;
    }

    public void setClient(NetworkClient client) {
        this.client = client;
    }

    // Only the address is checked; null, empty or whitespace-only counts as invalid.
    boolean isValid() {
        return StringUtils.isNotBlank(ipAddress);
    }

    // Each script getter asks the client for the script matching this device's OS and returns an
    // empty array when there is none; a null client makes the call throw a NullPointerException.
    String[] getPreUp() {
        return getClient().getScript(getOs()).map(scr -> split(scr.getPreUp())).orElse(new String[0]);
    }

    String[] getPreDown() {
        return getClient().getScript(getOs()).map(scr -> split(scr.getPreDown())).orElse(new String[0]);
    }

    String[] getPostUp() {
        return getClient().getScript(getOs()).map(scr -> split(scr.getPostUp())).orElse(new String[0]);
    }

    String[] getPostDown() {
        return getClient().getScript(getOs()).map(scr -> split(scr.getPostDown())).orElse(new String[0]);
    }

    // Null and whitespace-only values give an empty array; otherwise the trimmed text is split on
    // "\n". Example: "  a\nb \n" trims to "a\nb" and gives ["a", "b"], while "a\n\nb" keeps an
    // empty middle entry and a "\r" before a newline stays on its line.
    private String[] split(String value) {
        value = value == null ? "" : value.trim();
        return value.equals("") ? new String[0] : value.split("\n");
    }

    // Authorization depends only on the public key, not on the private key or the used flag.
    public boolean isAuthorized() {
        return StringUtils.isNotBlank(publicKey);
    }

    // Sets both keys to empty strings rather than null, so isAuthorized returns false afterwards.
    public void deauthorize() {
        setPublicKey("");
        setPrivateKey("");
    }
}
