/*
 * Credential user categories coded 1 to 6 through getAuth; ordinal() runs 0 to 5, so read the code
 * from getAuth.
 */
package SDK.api.parameter;

public enum UserAuthType {

    Admin(1), // 1 管理员（管理员密码、管理员指纹......）
    User(2), // 2 普通用户
    Disposable(3), // 3 一次性用户
    Cycle(4), // 4 周期用户
    Secure(5), // 5 安全用户
    Time(6); // 6 时效用户

    private final int auth;

    UserAuthType(int auth) {
        this.auth = auth;
    }

    public int getAuth() {
        return auth;
    }
}
