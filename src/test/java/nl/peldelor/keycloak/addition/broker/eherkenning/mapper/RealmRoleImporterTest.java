/*
 * Tests a Keycloak identity-provider mapper, found through ServiceLoader by its id, by calling its
 * importNewUser and updateBrokeredUser hooks with a mocked session, realm and user. Each test
 * takes a mapper config from mapperModel and a brokered context from context, whose validated ID
 * token is parsed from a JSON claims string. It then verifies which roles get looked up, created
 * and granted. The mocks are fresh for each test instance, while the mapper is a single static
 * instance shared by all tests.
 */
package nl.peldelor.keycloak.addition.broker.eherkenning.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.broker.provider.IdentityProviderMapper;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.util.JsonSerialization;

class RealmRoleImporterTest {

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final UserModel user = mock(UserModel.class);
    /**
     * Loaded once per class; orElseThrow makes class initialization fail when no registered
     * provider reports this id.
     */
    private static final IdentityProviderMapper mapper = ServiceLoader.load(IdentityProviderMapper.class).stream()
            .map(ServiceLoader.Provider::get)
            .filter(found -> "realm-role-importer-idp-mapper".equals(found.getId()))
            .findFirst().orElseThrow();

    @Test
    void isRegisteredForOidcProvidersWithItsSettings() {
        assertEquals(List.of("keycloak-oidc", "oidc"), List.of(mapper.getCompatibleProviders()));
        // These defaults differ from mapperModel: the default output "$1$2" keeps the ROLE_
        // prefix, while the tests use "$2", which strips it.
        assertEquals(Map.of("claim.name", "roles", "regex.input", "(ROLE_)(.*)", "regex.output", "$1$2"),
                mapper.getConfigProperties().stream().collect(Collectors.toMap(
                        ProviderConfigProperty::getName, property -> property.getDefaultValue().toString())));
    }

    @Test
    void firstLoginImportsAndGrantsMatchingRolesFromAJsonList() throws Exception {
        var admin = mock(RoleModel.class);
        var userRole = mock(RoleModel.class);
        var audit = mock(RoleModel.class);
        when(realm.addRole("ADMIN")).thenReturn(admin);
        when(realm.getRole("USER")).thenReturn(userRole);
        when(realm.addRole("AUDIT")).thenReturn(audit);

        // The first list entry holds two comma-separated roles, so the claim yields ADMIN, USER
        // and AUDIT. Only USER is stubbed on getRole; the unstubbed lookups return null, so ADMIN
        // and AUDIT are expected to be created through addRole.
        mapper.importNewUser(session, realm, user, mapperModel(),
                context("{\"roles\": [\"ROLE_ADMIN,ROLE_USER\", \"NO_ROLE_OTHER\", \"ROLE_AUDIT\"]}"));

        verify(realm, never()).addRole("USER");
        // Exactly three lookups show that "NO_ROLE_OTHER" produces no role name, even though it
        // contains "ROLE_".
        verify(realm, times(3)).getRole(any());
        verify(user).grantRole(admin);
        verify(user).grantRole(userRole);
        verify(user).grantRole(audit);
    }

    @Test
    void laterLoginGrantsOnlyRolesTheUserLacksFromACommaSeparatedString() throws Exception {
        var admin = mock(RoleModel.class);
        var userRole = mock(RoleModel.class);
        when(realm.getRole("ADMIN")).thenReturn(admin);
        when(realm.getRole("USER")).thenReturn(userRole);
        // Only admin is reported as held; hasRole on userRole returns the mock default of false,
        // so only USER should be granted.
        when(user.hasRole(admin)).thenReturn(true);

        mapper.updateBrokeredUser(session, realm, user, mapperModel(),
                context("{\"roles\": \"ROLE_ADMIN,ROLE_USER\"}"));

        verify(user, never()).grantRole(admin);
        verify(user).grantRole(userRole);
        // Both names resolve through getRole, so no role needs to be created.
        verify(realm, never()).addRole(any());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "claim.name   | {\"roles\": \"ROLE_ADMIN\"}",
            "regex.input  | {\"roles\": \"ROLE_ADMIN\"}",
            "regex.output | {\"roles\": \"ROLE_ADMIN\"}",
            "             | {\"groups\": \"ROLE_ADMIN\"}",
            "             | {\"roles\": 42}"})
    void blankSettingMissingClaimOrOtherClaimTypeChangesNothing(String blankSetting, String claims) throws Exception {
        var model = mapperModel();
        // For the last two rows the blank CSV column arrives as null, and HashMap.remove(null)
        // leaves all settings in place, so only the claim is at fault: either it is missing or it
        // is a number.
        model.getConfig().remove(blankSetting);

        mapper.importNewUser(session, realm, user, model, context(claims));

        verifyNoInteractions(realm, user);
    }

    @Test
    void invalidRegexFailsTheLogin() throws Exception {
        var context = context("{\"roles\": \"ROLE_ADMIN\"}");
        var model = mapperModel();
        // The unbalanced group makes Pattern compilation throw, and the test expects that to
        // happen before the realm or the user is touched.
        model.getConfig().put("regex.input", "(ROLE_");

        assertThrows(PatternSyntaxException.class,
                () -> mapper.updateBrokeredUser(session, realm, user, model, context));
        verifyNoInteractions(realm, user);
    }

    private static IdentityProviderMapperModel mapperModel() {
        var model = new IdentityProviderMapperModel();
        // Wrapped in a HashMap because Map.of is immutable and the tests remove or replace
        // entries.
        model.setConfig(new HashMap<>(Map.of("claim.name", "roles", "regex.input", "(ROLE_)(.*)", "regex.output", "$2")));
        return model;
    }

    private static BrokeredIdentityContext context(String claims) throws Exception {
        var provider = new IdentityProviderModel();
        provider.setEnabled(true);
        var context = new BrokeredIdentityContext("subject", provider);
        // The parsed token is the only claim source placed in the context.
        context.getContextData().put(OIDCIdentityProvider.VALIDATED_ID_TOKEN,
                JsonSerialization.readValue(claims, JsonWebToken.class));
        return context;
    }
}
