package cc.evnolia.bean;

/**
 * Settings the server hands the client: bank details for transfer reports and the addresses of its storage and SMS services.
 */
public class ServerSetting {
    /**
     * Main.serverSetting is null when the login data carries no serverSetting, so check it before
     * use. It is read once per portal, because a repeated initData is ignored.
     */
    String bankCode;
    String bankAccount;
    /**
     * The storage settings S3Tool needs. They change only with a new login.
     */
    String s3Endpoint;
    String s3Bucket;
    String s3AccessKey;
    String s3SecretKey;
    String smsUrl;


    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getS3Endpoint() {
        return s3Endpoint;
    }

    public void setS3Endpoint(String s3Endpoint) {
        this.s3Endpoint = s3Endpoint;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    public void setS3Bucket(String s3Bucket) {
        this.s3Bucket = s3Bucket;
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public void setS3AccessKey(String s3AccessKey) {
        this.s3AccessKey = s3AccessKey;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }

    public void setS3SecretKey(String s3SecretKey) {
        this.s3SecretKey = s3SecretKey;
    }

    public String getSmsUrl() {
        return smsUrl;
    }

    public void setSmsUrl(String smsUrl) {
        this.smsUrl = smsUrl;
    }
}
