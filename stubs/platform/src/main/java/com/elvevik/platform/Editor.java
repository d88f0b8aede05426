/* Stand-in (web platform): the plain edit form of a stored object, /app/ui/update/<resourceKey>/<uuid> and its view
 * page /app/ui/view/<resourceKey>/<uuid> (administrators):
 * an input per shown @ObjectField as the wizards show them, page extenders around it; posting the form binds the
 * fields and saves the object through its @ObjectServiceBean (else the store), then shows the type's table. */
package com.elvevik.platform;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.ui.PageController;
import com.elvevik.api.ui.wizards.WizardController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class Editor {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private PermissionService permissions;

	@Autowired
	private Catalog catalog;

	@SuppressWarnings("rawtypes")
	@Autowired
	private ObjectStore store;

	@Autowired
	private WizardController wizards;

	@Autowired
	private PageController pages;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = { "/app/ui/update/{resourceKey}/{uuid}", "/app/ui/view/{resourceKey}/{uuid}" }, method = { RequestMethod.GET, RequestMethod.POST })
	@AuthenticatedContext(user = true)
	public void edit(@PathVariable String resourceKey, @PathVariable String uuid, HttpServletRequest request, HttpServletResponse response) throws IOException {
		permissions.assertAdministrator();
		var type = catalog.type(resourceKey).orElseThrow(() -> new ObjectNotFoundException("No object type " + resourceKey));
		var object = store.get(uuid, type);
		if (request.getMethod().equals("POST")) {
			wizards.bind(object, request);
			var bean = AnnotationUtils.findAnnotation(type, ObjectServiceBean.class);
			if (bean != null && context.getBean(bean.bean()) instanceof UUIDObjectService service)
				service.saveOrUpdate((UUIDEntity) object);
			else
				store.save(object);
			response.sendRedirect("/app/ui/search/" + resourceKey);
			return;
		}
		var uri = request.getRequestURI().substring("/app/ui/".length());
		var document = Document.createShell("");
		var main = document.body().appendElement("main").attr("jad:bundle", Catalog.bundle(type));
		main.appendElement("h1").attr("jad:i18n", resourceKey + ".name");
		pages.send(uri, document, () -> {
			var form = main.appendElement("form").attr("method", "post");
			wizards.fields(form, object);
			form.appendElement("button").attr("type", "submit").text("Save");
		}, request, response);
	}
}
