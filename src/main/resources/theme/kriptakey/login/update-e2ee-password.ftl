<#import "template.ftl" as layout>
<#import "password-commons.ftl" as passwordCommons>
<@layout.registrationLayout displayMessage=!messagesPerField.existsError('password'); section>
    <#if section = "header">
        ${msg("updatePasswordTitle")}
    <#elseif section = "form">
        <form id="kc-e2ee-passwd-update-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post"
              data-session-id="${e2eemetadata.sessionId}" data-label="${e2eemetadata.label}" data-public-key="${e2eemetadata.publicKey}">
            <div class="${properties.kcFormGroupClass!}">
                <label for="password-new" class="${properties.kcLabelClass!}">${msg("passwordNew")}</label>
                <input id="password-new" class="${properties.kcInputClass!}" type="password" autofocus autocomplete="new-password"
                       aria-invalid="<#if messagesPerField.existsError('password')>true</#if>"/>
                <#if messagesPerField.existsError('password')>
                    <span id="input-error-password" class="${properties.kcInputErrorMessageClass!}" aria-live="polite">${kcSanitize(messagesPerField.get('password'))?no_esc}</span>
                </#if>
            </div>
            <div class="${properties.kcFormGroupClass!}">
                <label for="password-confirm" class="${properties.kcLabelClass!}">${msg("passwordConfirm")}</label>
                <input id="password-confirm" class="${properties.kcInputClass!}" type="password" autocomplete="new-password"/>
                <input type="hidden" id="e2ee-password" name="e2ee-password"/>
            </div>
            <div class="${properties.kcFormGroupClass!}">
                <@passwordCommons.logoutOtherSessions/>
                <div id="kc-form-buttons" class="${properties.kcFormButtonsClass!}">
                    <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonLargeClass!}" name="login" id="kc-submit" type="submit" value="${msg("doSubmit")}"/>
                    <#if isAppInitiatedAction??>
                        <button class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonLargeClass!}" type="submit" name="cancel-aia" value="true">${msg("doCancel")}</button>
                    </#if>
                </div>
            </div>
        </form>
        <script src="${url.resourcesPath}/js/e2ee.js"></script>
        <script>
            kkE2EEForm("kc-e2ee-passwd-update-form", "password-new", "e2ee-password", () =>
                document.getElementById("password-new").value === document.getElementById("password-confirm").value ? null : "${msg("notMatchPasswordMessage")?js_string?no_esc}");
        </script>
    </#if>
</@layout.registrationLayout>
