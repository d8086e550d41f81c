<#import "template.ftl" as layout>
<@layout.registrationLayout displayMessage=!messagesPerField.existsError('username','qrUsername','signatureMetadata','encryptedSignature'); section>
    <#if section = "header">
        ${msg("loginAccountTitle")}
    <#elseif section = "form">
        <form id="kc-form-login" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <#if !usernameHidden??>
                <div class="${properties.kcFormGroupClass!}">
                    <label for="username" class="${properties.kcLabelClass!}">${msg("username")}</label>
                    <input tabindex="1" id="username" class="${properties.kcInputClass!}" name="username" value="${(login.username!'')}" type="text" autofocus autocomplete="username"
                           aria-invalid="<#if messagesPerField.existsError('username')>true</#if>"/>
                    <#if messagesPerField.existsError('username')>
                        <span id="input-error-username" class="${properties.kcInputErrorMessageClass!}" aria-live="polite">${kcSanitize(messagesPerField.get('username'))?no_esc}</span>
                    </#if>
                </div>
            </#if>
            <div id="kc-form-buttons" class="${properties.kcFormGroupClass!}">
                <input tabindex="2" class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="login" id="kc-login" type="submit" value="${msg("doLogIn")}"/>
                <input tabindex="3" class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="cancel" id="kc-cancel" type="submit" value="${msg("doCancel")}"/>
            </div>
        </form>
        <form id="kc-qr-login" action="${url.loginAction}" method="post">
            <p>${msg("kkQRLogin")}</p>
            <img id="kc-qr-image" alt="QR code"/>
            <p id="kc-qr-status"></p>
            <#if messagesPerField.existsError('qrUsername','signatureMetadata','encryptedSignature')>
                <span id="input-error-qr" class="${properties.kcInputErrorMessageClass!}" aria-live="polite">${kcSanitize(messagesPerField.getFirstError('qrUsername','signatureMetadata','encryptedSignature'))?no_esc}</span>
            </#if>
            <input type="hidden" id="qr-username" name="qr-username"/>
            <input type="hidden" id="signature-metadata" name="signature-metadata"/>
        </form>
        <script src="${url.resourcesPath}/js/e2ee.js"></script>
        <script>
            kkQRSession("${realm.name}", "generate/login/${client.clientId}", "${wsport}", "kc-qr-image", "kc-qr-status", (request) => {
                document.getElementById("qr-username").value = request.username;
                document.getElementById("signature-metadata").value = JSON.stringify(request.signatureMetadata);
                document.getElementById("kc-qr-login").submit();
            });
        </script>
    </#if>
</@layout.registrationLayout>
