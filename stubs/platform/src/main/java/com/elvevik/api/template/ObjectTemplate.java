/* Stand-in (web platform): the template a table row is rendered from. */
package com.elvevik.api.template;

public interface ObjectTemplate {
}
