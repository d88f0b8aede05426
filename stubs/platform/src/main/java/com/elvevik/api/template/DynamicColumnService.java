/* Stand-in (web platform): renders the cells of dynamic table columns. */
package com.elvevik.api.template;

import com.elvevik.api.entity.AbstractObject;

import org.jsoup.nodes.Element;

public interface DynamicColumnService {

	Element renderColumn(String column, AbstractObject object, ObjectTemplate rowTemplate);
}
