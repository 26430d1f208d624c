package app.flags;

/**
 * A request with the defaults of {@link ActivationRequest}.
 */
public class DefaultActivationRequest extends ActivationRequest {
}
