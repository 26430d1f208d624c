package phone.number.classifier;

public class ClassificationResult {
    private PhoneNumberClassifier.NumberScope scope = PhoneNumberClassifier.NumberScope.UNKNOWN;
    private PhoneNumberClassifier.LineType lineType = PhoneNumberClassifier.LineType.UNKNOWN;
    private String number = "";

    public PhoneNumberClassifier.NumberScope getScope() {
        return scope;
    }

    public PhoneNumberClassifier.LineType getLineType() {
        return lineType;
    }

    public String getNumber() {
        return number;
    }

    public void setScope(PhoneNumberClassifier.NumberScope scope) {
        this.scope = scope;
    }

    public void setLineType(PhoneNumberClassifier.LineType lineType) {
        this.lineType = lineType;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
