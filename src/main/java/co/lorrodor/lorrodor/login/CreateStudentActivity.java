package co.lorrodor.lorrodor.login;

/**
 * Student sign up: the leader form and flow, creating account type "0".
 */
public class CreateStudentActivity extends CreateLeaderActivity {

    @Override
    void createUser(String email, String password, String firstName, String lastName, String accountType) {
        super.createUser(email, password, firstName, lastName, "0");
    }
}
