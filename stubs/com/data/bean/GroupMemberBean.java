// Stand-in for the platform's data-cache library (com.data.bean): a group member, read from its
// hash (GroupMemberCache.genKey) in group1_db10.
package com.data.bean;

public class GroupMemberBean {
    public int groupId;
    public int uid;
    public long hp;

    @Override
    public String toString() {
        return "GroupMemberBean[" + groupId + "," + uid + ",hp=" + hp + "]";
    }
}
