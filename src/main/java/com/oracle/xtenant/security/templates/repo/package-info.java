/**
 * Binds the XML namespace for JAXB types in this package.
 */
@XmlSchema(namespace = "http://oracle.com/xtenant/security/templates/repo")
package com.oracle.xtenant.security.templates.repo;

import javax.xml.bind.annotation.XmlSchema;
