/*
 * Imports roles from an OIDC broker login into the realm. It reads a configured claim, splits it
 * into role names, and keeps the names that fully match a configured regex. Each kept name is
 * rewritten with a replacement pattern, the realm role of that name is created if missing, and the
 * role is granted to the user. New users and returning brokered users go through the same private
 * path. The three settings are read from the mapper model on every call, while their descriptions
 * live in one static list built once at class load.
 */
package nl.peldelor.keycloak.addition.broker.eherkenning.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jboss.logging.Logger;
import org.keycloak.broker.oidc.mappers.AbstractClaimMapper;
import org.keycloak.broker.provider.AbstractIdentityProviderMapper;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.utils.StringUtil;

public class RealmRoleImporter extends AbstractIdentityProviderMapper {

    /**
     * Returned as the same array instance by getCompatibleProviders, so the mapper is offered only
     * for identity providers with these ids.
     */
    public static final String[] COMPATIBLE_PROVIDERS = {"keycloak-oidc", "oidc"};

    public static final String CONF_PRP_CLAIM_NAME = "claim.name";
    public static final String CONF_PRP_DEFAULT_CLAIM_NAME_VALUE = "roles";
    public static final String CONF_PRP_REGEX_INPUT_VALUE = "regex.input";
    public static final String CONF_PRP_REGEX_OUTPUT_VALUE = "regex.output";
    public static final String CONF_PRP_DEFAULT_REGEX_INPUT_VALUE = "(ROLE_)(.*)";
    public static final String CONF_PRP_DEFAULT_REGEX_OUT_VALUE = "$1$2";

    /**
     * Filled once by the static block below, in the order claim name, input regex, output pattern,
     * and returned as this same list by getConfigProperties.
     */
    private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

    public static final String PROVIDER_ID = "realm-role-importer-idp-mapper";

    static {
        // Add new configuration singular values
        var configProperty = new ProviderConfigProperty();

        // The value is passed unchanged to AbstractClaimMapper.getClaimValue, and defaults to the
        // "roles" claim.
        configProperty.setName(CONF_PRP_CLAIM_NAME);
        configProperty.setDefaultValue(CONF_PRP_DEFAULT_CLAIM_NAME_VALUE);
        configProperty.setLabel("Input claim to match");
        configProperty.setHelpText("Claim which contains roles.");
        configProperty.setType(ProviderConfigProperty.STRING_TYPE);
        configProperties.add(configProperty);

        configProperty = new ProviderConfigProperty();
        configProperty.setName(CONF_PRP_REGEX_INPUT_VALUE);
        configProperty.setDefaultValue(CONF_PRP_DEFAULT_REGEX_INPUT_VALUE);
        configProperty.setLabel("Regex to match");
        configProperty.setHelpText("Set the regular expression to match the roles against.");
        configProperty.setType(ProviderConfigProperty.STRING_TYPE);
        configProperties.add(configProperty);

        configProperty = new ProviderConfigProperty();
        configProperty.setName(CONF_PRP_REGEX_OUTPUT_VALUE);
        // Uses Matcher.replaceAll syntax, so $1, $2 refer to groups of the input regex; the
        // default "$1$2" rebuilds "ROLE_admin" unchanged, while "$2" would give "admin".
        configProperty.setDefaultValue(CONF_PRP_DEFAULT_REGEX_OUT_VALUE);
        configProperty.setLabel("Regex output");
        configProperty.setHelpText("How to write the output realm role name");
        configProperty.setType(ProviderConfigProperty.STRING_TYPE);
        configProperties.add(configProperty);
    }

    private static final Logger LOGGER = Logger.getLogger(RealmRoleImporter.class);

    @Override
    public String[] getCompatibleProviders() {
        return COMPATIBLE_PROVIDERS;
    }

    @Override
    public String getDisplayCategory() {
        return "Realm regex (role_) importer";
    }

    @Override
    public String getDisplayType() {
        return "Realm regex (role_) importer";
    }

    @Override
    public void importNewUser(KeycloakSession session, RealmModel realm, UserModel user,
                              IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {
        // Runs the same logic as updateBrokeredUser, so roles are granted at first login and on
        // every later login; this code only adds roles and never removes any.
        importOrUpdateUser(session, realm, user, mapperModel, context);
    }

    @Override
    public void updateBrokeredUser(KeycloakSession session, RealmModel realm, UserModel user,
                                   IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {
        importOrUpdateUser(session, realm, user, mapperModel, context);
    }

    private void importOrUpdateUser(KeycloakSession session, RealmModel realm, UserModel user,
                                    IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {

        // Each of the three settings must be non-blank; a blank one logs an error and skips
        // mapping without failing the login.
        var inputClaim = mapperModel.getConfig().get(CONF_PRP_CLAIM_NAME);
        if (StringUtil.isBlank(inputClaim)) {
            LOGGER.errorv("Input claim to match is blank");
            return;
        }

        var regexRoleMatch = mapperModel.getConfig().get(CONF_PRP_REGEX_INPUT_VALUE);
        if (StringUtil.isBlank(regexRoleMatch)) {
            LOGGER.errorv("Regex value to match is blank");
            return;
        }

        var regexOutputValue = mapperModel.getConfig().get(CONF_PRP_REGEX_OUTPUT_VALUE);
        if (StringUtil.isBlank(regexOutputValue)) {
            LOGGER.errorv("Regex output value is blank");
            return;
        }

        // Null when the claim is absent, which is logged at info level and leaves the user's roles
        // untouched.
        var rolesValue = AbstractClaimMapper.getClaimValue(context, inputClaim);
        if (rolesValue == null) {
            LOGGER.infov("No `{0}` claim found", inputClaim);
            return;
        }

        ArrayList<String> roleList;

        // Each claim entry may itself hold several comma separated roles
        if (rolesValue instanceof ArrayList<?> roleArrayList) {
            roleList = new ArrayList<>();
            // Each list entry is split again, so ["ROLE_a, ROLE_b", "ROLE_c"] yields three names;
            // whitespace is trimmed only around commas, not at the ends of a value.
            roleArrayList.forEach(roleString-> roleList.addAll(Arrays.asList(((String) roleString).split("\\s*,\\s*"))));
        } else if (rolesValue instanceof String rolesValueString) {
            // A single string such as "ROLE_a , ROLE_b" becomes ["ROLE_a", "ROLE_b"].
            roleList = new ArrayList<>(Arrays.stream(rolesValueString.split("\\s*,\\s*")).toList());
        } else {
            // Any other claim value type stops the mapping with a warning.
            LOGGER.warn("Could not determine type of `roles` claim from IDP, aborting");
            return;
        }

        List<RoleModel> roleModels = new ArrayList<>();
        // matches() needs the whole name to match, so with the default regex "xROLE_a" is dropped.
        // A name listed twice is processed twice: the second lookup finds the role created by the
        // first.
        roleList.stream()
                .filter(role -> matchRoleName(regexRoleMatch, role).matches())
                .map(role -> mapRoleName(regexRoleMatch, role, regexOutputValue))
                .forEach(role -> roleModels.add(findOrCreateRoleByName(realm, role)));

        // Every role is resolved or created before any grant happens.
        roleModels.forEach(roleModel -> assignRoleToUser(roleModel, user));
    }

    private RoleModel findOrCreateRoleByName(RealmModel realm, String roleName) {

        // A null result means the realm has no role of this name, so one is created with exactly
        // the mapped name.
        RoleModel realmRole = realm.getRole(roleName);

        if (realmRole == null) {
            LOGGER.infov("No realm role found with name {0}", roleName);
            realmRole = realm.addRole(roleName);
            LOGGER.infov("Added realm role name {0}", roleName);
        }
        else {
            LOGGER.infov("Found existing realm role found with name {0}", roleName);
        }
        return realmRole;
    }

    private void assignRoleToUser (RoleModel roleModel, UserModel user) {
        // The check keeps duplicate claim entries and repeat logins from granting the same role
        // twice.
        if (user.hasRole(roleModel)) {
            LOGGER.infov("User already has role {0}", roleModel.getName());
        }
        else {
            LOGGER.infov("Assigning role {0} to user {1}", roleModel.getName(), user.getId());
            user.grantRole(roleModel);
        }
    }

    private String mapRoleName (String inputPattern, String roleName, String outputPattern) {
        var matcher = matchRoleName(inputPattern, roleName);
        // The input regex is compiled again here. The matcher has not been used yet, so replaceAll
        // scans the name from its start.
        return matcher.replaceAll(outputPattern);
    }

    private Matcher matchRoleName (String patternValue, String roleName) {
        try {
            // Compiled on each call. An invalid pattern is logged and rethrown, so the exception
            // leaves the mapper and the rest of the roles are not processed.
            Pattern pattern = Pattern.compile(patternValue);
            return pattern.matcher(roleName);
        }
        catch (PatternSyntaxException pe) {
            LOGGER.errorv("Invalid regex pattern : {0}", patternValue);
            throw pe;
        }
    }

    @Override
    public String getHelpText() {
        return "Import the incoming `ROLE_` from `roles` claim as `realm_role` and assign it to user";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // The shared static list describing the three settings, with the defaults shown in the
        // admin form.
        return configProperties;
    }

    @Override
    public String getId() {
        // Must stay stable, because saved mapper configurations refer to this id.
        return PROVIDER_ID;
    }

}
