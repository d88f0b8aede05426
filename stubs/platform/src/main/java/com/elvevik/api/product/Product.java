/* Stand-in (web platform): the product application that hosts the plug-ins. */
package com.elvevik.api.product;

public interface Product {
}
