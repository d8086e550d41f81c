<#import "template.ftl" as layout>
<@layout.registrationLayout displayMessage=!messagesPerField.existsError('otp'); section>
    <#if section = "header">
        ${msg("kkOTPVerifyTitle")}
    <#elseif section = "form">
        <form id="kc-otp-verify-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post"
              data-session-id="${e2eemetadata.sessionId}" data-label="${e2eemetadata.label}" data-public-key="${e2eemetadata.publicKey}">
            <div class="${properties.kcFormGroupClass!}">
                <label for="otp" class="${properties.kcLabelClass!}">${msg("loginOtpOneTime")}</label>
                <input id="otp" class="${properties.kcInputClass!}" type="text" inputmode="numeric" autofocus autocomplete="one-time-code"
                       aria-invalid="<#if messagesPerField.existsError('otp')>true</#if>"/>
                <#if messagesPerField.existsError('otp')>
                    <span id="input-error-otp" class="${properties.kcInputErrorMessageClass!}" aria-live="polite">${kcSanitize(messagesPerField.get('otp'))?no_esc}</span>
                </#if>
                <input type="hidden" id="e2ee-otp" name="e2ee-otp"/>
            </div>
            <div id="kc-form-buttons" class="${properties.kcFormGroupClass!}">
                <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="verify" id="kc-verify" type="submit" value="${msg("doSubmit")}"/>
            </div>
        </form>
        <script src="${url.resourcesPath}/js/e2ee.js"></script>
        <script>kkE2EEForm("kc-otp-verify-form", "otp", "e2ee-otp");</script>
    </#if>
</@layout.registrationLayout>
