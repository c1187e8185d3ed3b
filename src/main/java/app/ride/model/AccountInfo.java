package app.ride.model;

/**
 * Reply of GetRegistrationRequirements: what the sign-up form asks for. memo is the e-mail
 * address to prefill, accountId the terms URL, enabled whether the terms must be accepted,
 * pageIndex whether the account number is hidden (0), optional (1) or required (2), and
 * accountPrefix and accountNumber the hint and help text of that field.
 */
public class AccountInfo extends ApiResponse {

    private String memo;
    private String accountName;
    private int accountType;
    private int recordCount;
    private boolean enabled;
    private String accountId;
    private int pageIndex;
    private String accountPrefix;
    private String accountNumber;
    private int accountLimit;
    private int pageSize;

    public String getMemo() {
        return memo;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getAccountType() {
        return accountType;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAccountId() {
        return accountId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getAccountPrefix() {
        return accountPrefix;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public int getAccountLimit() {
        return accountLimit;
    }

    public int getPageSize() {
        return pageSize;
    }
}
