CREATE TABLE IF NOT EXISTS BrandingImage (Id INTEGER, Name TEXT, ImageMimeType TEXT, ImageData TEXT);
CREATE TABLE IF NOT EXISTS CardSchemeMerchantAgreement (CardSchemeId INTEGER, MerchantDepartmentId INTEGER, AcquirerId INTEGER, MerchantAgreementSettingId INTEGER, Allowed TEXT);
