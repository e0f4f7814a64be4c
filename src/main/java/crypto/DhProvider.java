package crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

/**
 * A security provider that offers Diffie-Hellman key pair generation and key agreement under the
 * names "DH" and "DiffieHellman", for platforms whose default providers know only one of the two
 * names. Each service hands out the implementation of the first other installed provider that has
 * one.
 */
public class DhProvider extends Provider {
    private static final String NAME = "DhProvider";

    public DhProvider() {
        super(NAME, 1.0, "Diffie-Hellman aliases");
        putService(new DelegateService(this, "KeyPairGenerator", "DH"));
        putService(new DelegateService(this, "KeyPairGenerator", "DiffieHellman"));
        putService(new DelegateService(this, "KeyAgreement", "DH"));
        putService(new DelegateService(this, "KeyAgreement", "DiffieHellman"));
    }

    private static final class DelegateService extends Service {
        DelegateService(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, DelegateService.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            for (Provider other : Security.getProviders()) {
                if (NAME.equals(other.getName())) {
                    continue;
                }
                for (String name : new String[]{"DH", "DiffieHellman"}) {
                    Service service = other.getService(getType(), name);
                    if (service != null) {
                        return service.newInstance(constructorParameter);
                    }
                }
            }
            throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm() + " is not available");
        }
    }
}
