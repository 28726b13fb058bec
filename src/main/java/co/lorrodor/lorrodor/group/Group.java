package co.lorrodor.lorrodor.group;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A group read from a GroupDetails/<groupId> snapshot. Two groups are equal when their ids are, so
 * lists can find a group again from a freshly read snapshot.
 */
public class Group {

    private String groupId;
    private String groupName;
    private boolean isGroup;
    private ArrayList<GroupMember> users = new ArrayList<>();

    public Group(DataSnapshot snapshot) {
        // The id is the snapshot's key, so a deleted group, whose snapshot holds nothing, still
        // matches the entry already listed.
        groupId = snapshot.getKey();
        groupName = snapshot.child("groupName").getValue(String.class);
        isGroup = Boolean.TRUE.equals(snapshot.child("isGroup").getValue(Boolean.class));
        // Only the member ids are stored here; names and emails live under Users/<uid>.
        for (DataSnapshot user : snapshot.child("users").getChildren()) {
            users.add(new GroupMember(user.getKey(), null, null));
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean getIsGroup() {
        return isGroup;
    }

    public ArrayList<GroupMember> getUsers() {
        return users;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && Objects.equals(groupId, ((Group) o).groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(groupId);
    }

    // Shown by the group list on the groups page.
    @NonNull
    @Override
    public String toString() {
        return String.valueOf(groupName);
    }
}
