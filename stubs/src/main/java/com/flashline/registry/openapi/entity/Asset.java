// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * An asset of the repository.
 */
public class Asset implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;
	private String name;
	private String version;
	private long typeID;
	private String description;
	private String[] keywords;
	private Categorization[] categorizations;
	private FileInfo[] files;
	private SFIDInfo[] SFIDInfos;
	private long[] producingProjectIDs;
	private AssignedUser[] assignedUsers;
	private RelationshipType[] relationshipTypes;
	private boolean deleted;
	private int activeStatus;
	private String activeStatusBaseName;
	private int registrationStatus;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public long getTypeID() { return typeID; }
	public void setTypeID(long typeID) { this.typeID = typeID; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String[] getKeywords() { return keywords; }
	public void setKeywords(String[] keywords) { this.keywords = keywords; }
	public Categorization[] getCategorizations() { return categorizations; }
	public void setCategorizations(Categorization[] categorizations) { this.categorizations = categorizations; }
	public FileInfo[] getFiles() { return files; }
	public void setFiles(FileInfo[] files) { this.files = files; }
	public SFIDInfo[] getSFIDInfos() { return SFIDInfos; }
	public void setSFIDInfos(SFIDInfo[] SFIDInfos) { this.SFIDInfos = SFIDInfos; }
	public long[] getProducingProjectIDs() { return producingProjectIDs; }
	public void setProducingProjectIDs(long[] producingProjectIDs) { this.producingProjectIDs = producingProjectIDs; }
	public AssignedUser[] getAssignedUsers() { return assignedUsers; }
	public void setAssignedUsers(AssignedUser[] assignedUsers) { this.assignedUsers = assignedUsers; }
	public RelationshipType[] getRelationshipTypes() { return relationshipTypes; }
	public void setRelationshipTypes(RelationshipType[] relationshipTypes) { this.relationshipTypes = relationshipTypes; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public int getActiveStatus() { return activeStatus; }
	public void setActiveStatus(int activeStatus) { this.activeStatus = activeStatus; }
	public String getActiveStatusBaseName() { return activeStatusBaseName; }
	public void setActiveStatusBaseName(String activeStatusBaseName) { this.activeStatusBaseName = activeStatusBaseName; }
	public int getRegistrationStatus() { return registrationStatus; }
	public void setRegistrationStatus(int registrationStatus) { this.registrationStatus = registrationStatus; }
}
