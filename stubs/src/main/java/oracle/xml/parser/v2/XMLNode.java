/*
 * Stand-in for the vendor's XML parser: a node of a parsed document. Each is a proxy on a node of
 * the JDK's DOM; the nodes and node lists its methods return are wrapped the same way, so that
 * getParentNode, getElementsByTagName(...).item(i) and the like give XMLNodes.
 */
package oracle.xml.parser.v2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XMLNode extends Node {

    /**
     * Wraps a DOM node as an XMLNode (a Document as an XMLDocument) that also implements the
     * node's other org.w3c.dom interfaces, and any other org.w3c.dom result, such as a NodeList,
     * as its type. Anything else is returned as it is.
     */
    static Object wrap(Object target, Class type) {
        if (target == null || target instanceof XMLNode)
            return target;
        ArrayList faces = new ArrayList();
        if (target instanceof Node) {
            faces.add(target instanceof Document ? XMLDocument.class : XMLNode.class);
            for (Class c = target.getClass(); c != null; c = c.getSuperclass())
                for (Class face : c.getInterfaces())
                    if (face.getPackageName().equals("org.w3c.dom") && !faces.contains(face))
                        faces.add(face);
        } else if (type.isInterface() && type.getPackageName().equals("org.w3c.dom")) {
            faces.add(type);
        } else {
            return target;
        }
        return Proxy.newProxyInstance(XMLNode.class.getClassLoader(), (Class[]) faces.toArray(new Class[0]),
            (proxy, method, args) -> {
                try {
                    return wrap(method.invoke(target, args), method.getReturnType());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }
}
