/*
 * Spring service that stores and looks up network clients and renders two kinds of table column
 * for them. Before a save, beforeSave gives a not-yet-saved client with neither roles nor users
 * the everyone role. For a site-to-site client it checks that any reserved address is in its
 * network's pool range and passes the live pool's validation, all before the inherited save logic
 * runs. setupDefaults gives a new client the first network listed, and renderColumn builds either
 * a copy-link anchor or a type icon with a translated label.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.Session;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.nodal.vpnserver.ip.IpUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkClientServiceImpl extends AbstractUUIDObjectServceImpl<NetworkClient>
        implements NetworkClientService {

    @Autowired
    private TenantAwareObjectDatabase<Network> networkDatabase;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private NetworkStateService networkStateService;

    @Override
    public NetworkClient getDefaultClient() {
        // Matches the "_clz" field against the LogonBoxNetworkClient class name, so the default
        // client is found by its concrete type.
        return objectDatabase.get(NetworkClient.class, SearchField.eq("_clz", LogonBoxNetworkClient.class.getName()));
    }

    @Override
    protected void setupDefaults(NetworkClient object) {

        // Only the first network the database lists is used and the loop stops; with no networks
        // the client's network is left unchanged.
        for(Network net : networkDatabase.list(Network.class)) {
            object.setNetwork(net);
            break;
        }
    }

    protected Class<NetworkClient> getResourceClass() {
        return NetworkClient.class;
    }

    @Override
    protected void beforeSave(NetworkClient object) {

        // A blank UUID marks a client not yet saved, so the role default applies only while the
        // UUID is still blank.
        if(StringUtils.isBlank(object.getUuid())) {
            /**
             * New client, assign it the everyone role
             */
            if(object.getRoles().isEmpty() && object.getUsers().isEmpty()) {
                // Defaulting happens only when both lists are empty, so a client given just users
                // or just roles is saved as configured; the feedback names the client that got the
                // default.
                object.setRoles(Arrays.asList(roleService.getEveryoneRole()));
                Feedback.success("networkClients", "assignedEveryone.text", object.getName());
            }
        }

        // These checks run for site-to-site clients with a non-blank reserve address, on every
        // save; an address that IpUtils.inRange rejects for the network's pool range fails with a
        // ValidationException naming both values.
        if(object instanceof Site2SiteNetworkClient s2s && StringUtils.isNotBlank(s2s.getReserveAddress())) {
            if(!IpUtils.inRange(object.getNetwork().getPoolRange(), s2s.getReserveAddress())) {
                throw new ValidationException("networkClients", "error.reserveAddressOutOfPoolRange", s2s.getReserveAddress(), object.getNetwork().getPoolRange());
            }
            // A null state skips the pool check, leaving only the range check; otherwise any
            // exception from validateAddress is reported as the address already being reserved,
            // and the original exception is dropped.
            var state = networkStateService.get(s2s.getNetwork());
            if(state != null) {
                try {
                    state.pool().validateAddress(s2s.getReserveAddress());
                }
                catch(Exception e) {
                    throw new ValidationException("networkClients", "error.reserveAddressAlreadyReserved", s2s.getReserveAddress());
                }
            }
        }

        // Called last, so the inherited logic sees the role default already applied and is not
        // reached when validation throws.
        super.beforeSave(object);
    }

    @Override
    public NetworkClient getByName(String name) {
        return objectDatabase.get(NetworkClient.class, SearchField.eq("name", name));
    }

    /**
     * Reloads the client by the row object's UUID, then renders the "url" column as a link and
     * every other column as an icon plus label.
     */
    public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
        NetworkClient clnt = getObjectByUUID(obj.getUuid());

        if(column.equals("url")) {
            HttpServletRequest req = Request.get();
            Element anchor = Html.a("#");

            if(clnt.isEnabled()) {
                anchor.addClass("copyURL");

                Tenant tenant = getCurrentTenant();
                // The URL is built from the current user, tenant and request; the final flag is
                // true for the system tenant or when the session is not impersonating.
                anchor.attr("href", clnt.calcURL(getCurrentUser(), tenant, req, tenant.isSystem()
                        || !Session.get().isImpersontating()).toExternalForm());
                return anchor.appendChild(Html.i("fa-solid", "fa-copy"));
            }
            else {
                // A disabled client gets a red ban icon with a not-enabled tooltip, and its anchor
                // keeps the href "#".
                anchor.addClass("text-danger");
                anchor.attr("title", i18nService.format( "networkClients", Locale.getDefault(), "networkClient.notEnabled"));
                return anchor.appendChild(Html.i("fa-solid", "fa-ban"));
            }
        }
        else {
            Element spn = Html.div();
            // Types are tested in this order, so a client matching more than one gets the first
            // icon; any other type gets the user-shield icon.
            if(clnt instanceof Site2SiteNetworkClient) {
                spn.appendChild(Html.i("fa-solid", "fa-buildings"));
            }
            else if(clnt instanceof TimedNetworkClient) {
                spn.appendChild(Html.i("fa-solid", "fa-clock"));
            }
            else if(clnt instanceof WireGuardNetworkClient)
                spn.appendChild(Html.i("fa-solid", "fa-seal"));
            else
                spn.appendChild(Html.i("fa-solid", "fa-user-shield"));

            // The label key is the client's resource key plus ".name", looked up in the
            // networkClients bundle.
            return spn.appendChild(Html.i18n( "networkClients", clnt.getResourceKey() + ".name").addClass("ms-2"));
        }
    }

    @Override
    public Iterable<NetworkClient> listClientsForNetwork(Network network) {
        return objectDatabase.list(NetworkClient.class, SearchField.eq("network.uuid",network.getUuid()));
    }
}
