package tv.newtv.upgradesdk;

/**
 * native层通过setResult写入服务器返回的内容
 */
public class TransferData {
    private String mResult;

    public void setResult(String result) {
        mResult = result;
    }

    public String getResult() {
        return mResult;
    }
}
