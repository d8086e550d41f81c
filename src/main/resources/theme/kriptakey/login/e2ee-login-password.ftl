<#import "template.ftl" as layout>
<@layout.registrationLayout displayMessage=!messagesPerField.existsError('password'); section>
    <#if section = "header">
        ${msg("doLogIn")}
    <#elseif section = "form">
        <form id="kc-e2ee-password-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post"
              data-session-id="${e2eemetadata.sessionId}" data-label="${e2eemetadata.label}" data-public-key="${e2eemetadata.publicKey}">
            <div class="${properties.kcFormGroupClass!}">
                <label for="password" class="${properties.kcLabelClass!}">${msg("password")}</label>
                <input id="password" class="${properties.kcInputClass!}" type="password" autofocus autocomplete="current-password"
                       aria-invalid="<#if messagesPerField.existsError('password')>true</#if>"/>
                <#if messagesPerField.existsError('password')>
                    <span id="input-error-password" class="${properties.kcInputErrorMessageClass!}" aria-live="polite">${kcSanitize(messagesPerField.get('password'))?no_esc}</span>
                </#if>
                <input type="hidden" id="e2ee-password" name="e2ee-password"/>
            </div>
            <div id="kc-form-buttons" class="${properties.kcFormGroupClass!}">
                <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="login" id="kc-login" type="submit" value="${msg("doLogIn")}"/>
            </div>
        </form>
        <script src="${url.resourcesPath}/js/e2ee.js"></script>
        <script>kkE2EEForm("kc-e2ee-password-form", "password", "e2ee-password");</script>
    </#if>
</@layout.registrationLayout>
