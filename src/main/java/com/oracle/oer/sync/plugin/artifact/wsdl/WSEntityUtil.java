/*
 * Collects endpoint, interface and service entities reachable from a WSDL entity through its
 * relationships. Each public finder starts a depth-first walk with a fresh visited set. A related
 * ArtifactEntity is swapped for the entity MetadataManager returns for its id, and walked in turn
 * unless already visited, which stops loops between artifacts that refer to each other. Other
 * related entities are matched by asset type against WSDLIntrospector constants, and matches are
 * appended to a list that can hold the same entity more than once.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.model.Relationship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WSEntityUtil {


    /**
     * Returns endpoints related directly, plus the endpoints under each service of any related
     * interface, gathered recursively through related artifacts.
     */
    public static List<AbstractEntity> getEndpointsFromWSDL(Entity wsdlEntity) throws Exception {
        return getEndpointsFromWSDL(wsdlEntity,
                                    new HashSet());
    }

    private static List<AbstractEntity> getEndpointsFromWSDL(Entity wsdlEntity,
                                                             Set<Entity> visited) throws Exception {
        // The entity is marked before its relationships are read, so a relationship leading back
        // to it is not followed again.
        visited.add(wsdlEntity);
        List<AbstractEntity> results = new ArrayList();
        List<Relationship> rels = wsdlEntity.getRelationships();
        for (Relationship rel : rels) {
            Entity child = rel.getRelatedTo();
            String childType = child.getAssetType();
            if (child instanceof ArtifactEntity) {
                // The lookup happens before the visited check, so the check compares the fetched
                // entity; when the lookup finds nothing, the related entity itself is used.
                child = getRealChild(child);
                if (!visited.contains(child)) {
                    results.addAll(getEndpointsFromWSDL(child,
                                                        visited));
                }
            } else if (isEndpointType(childType)) {
                results.add((AbstractEntity) child);
            } else if (isInterfaceType(childType)) {

                // An interface contributes endpoints indirectly: its service children, then each
                // service's endpoint children.
                List<Entity> services = child.getChildEntities(WSDLIntrospector.TYPE_SERVICE);
                for (Entity service : services) {
                    List<Entity> endpoints = service.getChildEntities(WSDLIntrospector.TYPE_ENDPOINT);
                    for (Entity endpoint : endpoints) {
                        results.add((AbstractEntity) endpoint);
                    }
                }
            }
        }
        return results;
    }


    /**
     * Returns interfaces related directly, plus the interfaces under each service of any related
     * endpoint, gathered recursively through related artifacts.
     */
    public static List<AbstractEntity> getInterfacesFromWSDL(Entity wsdlEntity) throws Exception {
        return getInterfacesFromWSDL(wsdlEntity,
                                     new HashSet());
    }


    private static List<AbstractEntity> getInterfacesFromWSDL(Entity wsdlEntity,
                                                              Set<Entity> visited) throws Exception {
        visited.add(wsdlEntity);
        List<AbstractEntity> results = new ArrayList();
        List<Relationship> rels = wsdlEntity.getRelationships();
        for (Relationship rel : rels) {
            Entity child = rel.getRelatedTo();
            String childType = child.getAssetType();
            if (child instanceof ArtifactEntity) {
                child = getRealChild(child);
                if (!visited.contains(child)) {
                    results.addAll(getInterfacesFromWSDL(child,
                                                         visited));
                }
            } else if (isEndpointType(childType)) {
                // An endpoint contributes interfaces indirectly, through its service children and
                // their interface children.
                List<Entity> services = child.getChildEntities(WSDLIntrospector.TYPE_SERVICE);
                for (Entity service : services) {
                    List<Entity> ifaces = service.getChildEntities(WSDLIntrospector.TYPE_INTERFACE);
                    for (Entity iface : ifaces) {
                        results.add((AbstractEntity) iface);
                    }
                }
            } else if (isInterfaceType(childType)) {
                results.add((AbstractEntity) child);
            }
        }
        return results;
    }

    /**
     * childType must not be null, since equals is called on it.
     */
    public static boolean isInterfaceType(String childType) {
        return childType.equals(WSDLIntrospector.TYPE_INTERFACE);
    }

    public static boolean isEndpointType(String childType) {
        return childType.equals(WSDLIntrospector.TYPE_ENDPOINT);
    }

    public static boolean isInterfaceType(Entity child) {
        return isInterfaceType(child.getAssetType());
    }

    public static boolean isEndpointType(Entity child) {
        return isEndpointType(child.getAssetType());
    }

    /**
     * Returns the service children of every related endpoint or interface, gathered recursively
     * through related artifacts. A service reached from both an endpoint and an interface appears
     * twice.
     */
    public static List<AbstractEntity> getServicesFromWSDL(Entity wsdlEntity) throws Exception {
        return getServicesFromWSDL(wsdlEntity,
                                   new HashSet());
    }

    private static List<AbstractEntity> getServicesFromWSDL(Entity wsdlEntity,
                                                            Set<Entity> visited) throws Exception {
        visited.add(wsdlEntity);
        List<AbstractEntity> results = new ArrayList();
        List<Relationship> rels = wsdlEntity.getRelationships();
        for (Relationship rel : rels) {
            Entity child = rel.getRelatedTo();
            String childType = child.getAssetType();
            if (child instanceof ArtifactEntity) {
                child = getRealChild(child);
                if (!visited.contains(child)) {
                    results.addAll(getServicesFromWSDL(child,
                                                       visited));
                }
            } else if (isEndpointType(childType) || isInterfaceType(childType)) {
                List<Entity> services = child.getChildEntities(WSDLIntrospector.TYPE_SERVICE);
                for (Entity service : services) {
                    results.add((AbstractEntity) service);
                }
            }
        }
        return results;
    }

    /**
     * Resolves an artifact relationship target to the entity stored under its id, falling back to
     * the given entity when the lookup returns null.
     */
    private static Entity getRealChild(Entity child) throws Exception, MetadataIntrospectionException {
        MetadataManager metadataManager = MetadataManager.getInstance();
        Entity realChild = metadataManager.getArtifactEntity(child.getId());
        if (realChild != null) {
            child = realChild;
        }
        return child;
    }

}
