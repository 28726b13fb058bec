package co.lorrodor.lorrodor.group;

/**
 * A member of a group: the user's id, with name and email when they have been read from Users/<uid>.
 */
public class GroupMember {

    private String id;
    private String name;
    private String email;

    public GroupMember(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
