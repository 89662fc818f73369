package com.obvavio.cclib;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's chat room as created, extended and read back through XMPPConnHelper (createRoom,
 * updateRoom, getGroupChatRoomDetails). The id is the room's local part, which is the group's user
 * name. The member and admin lists are mutable: callers clear and refill them.
 */
public class GroupChatRoom {

    private String id;
    private String displayName;
    private String desc;
    private boolean isPersistent;
    private boolean isPublic;
    private List<GroupMember> members = new ArrayList<GroupMember>();
    private List<GroupMember> admins = new ArrayList<GroupMember>();

    public GroupChatRoom() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isPersistent() {
        return isPersistent;
    }

    public void setPersistent(boolean persistent) {
        isPersistent = persistent;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    public List<GroupMember> getAdmins() {
        return admins;
    }

    public void setAdmins(List<GroupMember> admins) {
        this.admins = admins;
    }
}
